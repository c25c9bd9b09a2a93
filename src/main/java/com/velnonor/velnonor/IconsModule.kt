/*
 * Loads SVG icon text from the app's assets by name for React Native and keeps it in memory for
 * each module instance. getIcon returns a cached copy when there is one; otherwise it reads
 * "<name>.svg" line by line. An IOException resolves an empty string that is not cached, so the
 * read is retried on the next call.
 */
package com.velnonor.velnonor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class IconsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Keyed by icon name, and entries are never removed.
   */
  private val cache = mutableMapOf<String, String>()

  override fun getName(): String {
    return "IconsModule"
  }

  @ReactMethod
  fun getIcon(iconName: String, promise: Promise) {
    if (cache.containsKey(iconName)) {
      promise.resolve(cache[iconName]);
      return
    }

    try {
      val inputStream = reactApplicationContext.assets.open("$iconName.svg")
      val reader = BufferedReader(InputStreamReader(inputStream))
      val stringBuilder = StringBuilder()
      var line: String?
      while (reader.readLine().also { line = it } != null) {
        // readLine strips line breaks, so the joined SVG text contains none.
        stringBuilder.append(line)
      }
      reader.close()
      val result = stringBuilder.toString()
      cache[iconName] = result
      promise.resolve(result)
    } catch (e: IOException) {
      e.printStackTrace()
      promise.resolve("")
    }
  }
}
