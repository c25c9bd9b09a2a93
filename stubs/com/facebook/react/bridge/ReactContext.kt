// Stand-in for React Native's ReactContext and ReactApplicationContext: the context that native
// modules share, with the current activity, host lifecycle listeners and the JS modules.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArraySet

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set
  val lifecycleEventListeners = CopyOnWriteArraySet<LifecycleEventListener>()
  /** The modules of the running app by their JS names. */
  val nativeModules = LinkedHashMap<String, NativeModule>()
  private val jsModules = HashMap<Class<*>, JavaScriptModule>()

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    // This only records the listener, while React Native's ReactContext also calls onHostResume at
    // once when the host is already resumed, so a listener added late here waits for the next
    // resume.
    lifecycleEventListeners.add(listener)
  }

  /** What the JS side registers to receive calls on [jsInterface]. */
  fun <T : JavaScriptModule> registerJSModule(jsInterface: Class<T>, module: T) {
    jsModules[jsInterface] = module
  }

  /** Calls go to what the JS side registered; they are dropped while nothing is. */
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      jsModules[jsInterface]?.let { method.invoke(it, *(args ?: arrayOf())) }
    })

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    lifecycleEventListeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
