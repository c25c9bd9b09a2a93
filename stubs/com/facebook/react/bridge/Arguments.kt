// Stand-in for React Native's maps and arrays (com.facebook.react.bridge): what crosses to JS,
// here plain Java collections.
package com.facebook.react.bridge

import android.os.Bundle

interface ReadableMap {
  fun getBoolean(name: String): Boolean
  fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putString(key: String, value: String?)
}

class WritableNativeMap : HashMap<String, Any?>(), WritableMap {
  override fun getBoolean(name: String) = get(name) as Boolean

  override fun getString(name: String) = get(name) as String?

  override fun putBoolean(key: String, value: Boolean) {
    put(key, value)
  }

  override fun putString(key: String, value: String?) {
    put(key, value)
  }
}

interface ReadableArray

interface WritableArray : ReadableArray {
  fun pushArray(array: ReadableArray?)
  fun pushDouble(value: Double)
}

class WritableNativeArray : ArrayList<Any?>(), WritableArray {
  override fun pushArray(array: ReadableArray?) {
    add(array)
  }

  override fun pushDouble(value: Double) {
    add(value)
  }
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic
  fun createArray(): WritableArray = WritableNativeArray()

  /** Every value of [bundle], nested bundles as maps. */
  @JvmStatic
  fun fromBundle(bundle: Bundle): WritableMap {
    val map = WritableNativeMap()
    for (key in bundle.keySet()) {
      @Suppress("DEPRECATION")
      val value = bundle.get(key)
      // Values other than bundles go in unconverted, while React Native's fromBundle also turns
      // arrays and lists into arrays and rejects types that JS cannot hold.
      map[key] = if (value is Bundle) fromBundle(value) else value
    }
    return map
  }
}
