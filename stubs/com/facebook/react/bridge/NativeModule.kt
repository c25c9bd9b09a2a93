// Stand-in for React Native's module contract (com.facebook.react.bridge): the bridge that calls
// modules from JS cannot load on the JVM, so modules are plain objects the host looks up by name.
package com.facebook.react.bridge

import android.app.Activity

interface NativeModule {
  fun getName(): String
  fun initialize()
  fun invalidate()
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

/** Marks an interface whose calls go to the JS side. */
interface JavaScriptModule

/** Marks a method that JS may call. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext?) :
  NativeModule {
  constructor() : this(null)

  val reactApplicationContext: ReactApplicationContext
    get() = checkNotNull(reactContext) { "module was created without a context" }

  val currentActivity: Activity?
    get() = reactContext?.currentActivity

  /** Values that JS reads once, as constants of the module. */
  open fun getConstants(): Map<String, Any?> = emptyMap()

  override fun initialize() {}

  override fun invalidate() {}
}
