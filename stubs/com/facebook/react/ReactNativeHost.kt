// Stand-in for React Native's ReactNativeHost and ReactInstanceManager: the host that runs the
// app's packages. Its JS engine (Hermes, over JNI) cannot load on the JVM; the host's own work
// is done here: the context, every package's modules and view managers, and the lifecycle.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

abstract class ReactNativeHost protected constructor(val application: Application) {
  open val reactInstanceManager: ReactInstanceManager by lazy {
    ReactInstanceManager(application, getPackages(), getJSBundleFile())
  }

  protected abstract fun getPackages(): List<ReactPackage>

  protected open fun getJSBundleFile(): String? = null

  protected open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean
}

class ReactInstanceManager(
  private val application: Application,
  val packages: List<ReactPackage>,
  val jsBundleFile: String?,
) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  var mainComponentName: String? = null
    private set

  /** View managers of the running app by their JS names. */
  val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()

  /** The activity reaches the context through [onHostResume], which its onResume calls next. */
  fun startReactApplication(appKey: String) {
    // Unlike React Native, which loads the JS bundle and builds the context on a background
    // thread, this builds the context at once and runs no script, and a later call keeps the first
    // context.
    mainComponentName = appKey
    if (currentReactContext != null) return
    val context = ReactApplicationContext(application)
    for (reactPackage in packages) {
      reactPackage.createNativeModules(context).forEach { context.nativeModules[it.getName()] = it }
      reactPackage.createViewManagers(context).forEach { viewManagers[it.getName()] = it }
    }
    currentReactContext = context
    context.nativeModules.values.forEach { it.initialize() }
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause() {
    currentReactContext?.onHostPause()
  }

  fun onHostDestroy() {
    currentReactContext?.onHostDestroy()
  }
}
