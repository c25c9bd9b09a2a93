/*
 * React Native module that builds one runtime engine on request from JavaScript, runs its setup
 * sequence, forwards messages into it and re-emits its outgoing messages as device events. As the
 * engines' host, it receives their messages through postMessage and moves the emit onto the main
 * looper. It registers itself for lifecycle events so the engine is destroyed and dropped when the
 * host is destroyed.
 */
package com.velnonor.velnonor

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class RuntimeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener, RuntimeEngineHost {

  private var runtimeEngine: RuntimeEngine?= null
  private val tag = "RuntimeModule"
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Computed once, on first engine creation, and true as soon as any one of the build-property
   * checks matches.
   */
  private val isEmulator: Boolean by lazy {
    when {
      Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") -> true
      Build.FINGERPRINT.startsWith("generic") -> true
      Build.FINGERPRINT.startsWith("unknown") -> true
      Build.HARDWARE.contains("goldfish") -> true
      Build.HARDWARE.contains("ranchu") -> true
      Build.MODEL.contains("google_sdk") -> true
      Build.MODEL.contains("Emulator") -> true
      Build.MODEL.contains("Android SDK built for x86") -> true
      Build.MANUFACTURER.contains("Genymotion") -> true
      Build.PRODUCT.contains("sdk_google") -> true
      Build.PRODUCT.contains("google_sdk") -> true
      Build.PRODUCT.contains("sdk") -> true
      Build.PRODUCT.contains("sdk_x86") -> true
      Build.PRODUCT.contains("vbox86p") -> true
      Build.PRODUCT.contains("emulator") -> true
      Build.PRODUCT.contains("simulator") -> true
      else -> false
    }
  }

  override fun getName(): String {
    return "RuntimeModule"
  }

  override fun initialize() {
    super.initialize()

    this.reactContext.addLifecycleEventListener(this)
  }

  override fun onHostResume() {
    // Unimplemented
  }

  override fun onHostPause() {
    // Unimplemented
  }

  /**
   * Clearing the reference makes later postMessageToRuntime calls no-ops until
   * initializeRuntimeEngine runs again.
   */
  override fun onHostDestroy() {
    this.runtimeEngine?.destroy()
    this.runtimeEngine = null
  }

  @ReactMethod
  fun initializeRuntimeEngine(type: String) {
    // An unknown type throws here, before the current engine is touched, so a bad request leaves
    // any running engine in place.
    val engineType = when (type) {
      "headless" -> RuntimeEngineType.HEADLESS
      "webview" -> RuntimeEngineType.WEBVIEW
      else -> {
        throw IllegalArgumentException("Unsupported engine type ${type}")
      }
    }

    // Only one engine lives at a time: a repeat call tears down the previous engine before
    // building its replacement.
    runtimeEngine?.destroy()
    runtimeEngine = null
    runtimeEngine = when (engineType) {
      RuntimeEngineType.HEADLESS -> LiquidCoreRuntimeEngine(reactContext, isEmulator)
      RuntimeEngineType.WEBVIEW -> WebViewRuntimeEngine(reactContext, isEmulator)
    }
    // The host is set before setup so messages sent while shims or the bundle run already have a
    // receiver; a null bundle skips evaluation but runtimeBundleDidLoad still runs.
    runtimeEngine?.host = this
    runtimeEngine?.prepareEnvironment()
    runtimeEngine?.insertShims()
    runtimeEngine?.runtimeBundleContents?.let {
      runtimeEngine?.evaluate(it)
    }
    runtimeEngine?.runtimeBundleDidLoad()
  }

  @ReactMethod
  fun postMessageToRuntime(message: String) {
    runtimeEngine?.postMessage(message)
  }

  /**
   * Only logs; no listener count is kept, and emitting in postMessage does not depend on these
   * calls.
   */
  @ReactMethod
  fun addListener(eventName: String?) {
    Log.i(tag, "added some listeners for post message to main")
  }

  @ReactMethod
  fun removeListeners(count: Int?) {
    Log.i(tag, "removed all listeners for post message to main")
  }

  override fun postMessage(message: String) {
    // Engine messages can arrive off the main thread, for example from a WebView JavaScript
    // interface, so the emit is posted to the main looper.
    handler.post {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("VelnonorPostRuntimeMessageToMain", message)
    }
  }
}
