/*
 * Gives the tests the JavaScript side of the bridge and a shared launch path. launchApp sets the
 * managed restrictions and starts MainActivity from the launcher intent. The extension properties
 * reach the host, its context and its modules. TestEvents collects emitted events once it is
 * registered with that context, and TestPromise records how a module settled.
 */
package com.velnonor.velnonor

import android.content.RestrictionsManager
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The JS side of a test: a promise that keeps how, and how often, it was settled. */
class TestPromise : Promise {
  var resolved: Any? = null
  var rejected: Throwable? = null
  var userInfo: WritableMap? = null
  /**
   * Counts every settle, so a test can tell a promise settled once from one that was settled again
   * later.
   */
  var settles = 0

  override fun resolve(value: Any?) {
    resolved = value
    settles++
  }

  override fun reject(throwable: Throwable) {
    rejected = throwable
    settles++
  }

  override fun reject(throwable: Throwable, userInfo: WritableMap) {
    // This goes through the one-argument reject, so settles grows by one, not two.
    reject(throwable)
    this.userInfo = userInfo
  }

  /**
   * The code is dropped, and a null throwable leaves rejected null.
   */
  override fun reject(code: String, throwable: Throwable?) {
    rejected = throwable
    settles++
  }
}

/** The JS side's device event emitter, registered with the running app's context. */
class TestEvents(context: ReactContext) : RCTDeviceEventEmitter {
  val emitted = mutableListOf<Pair<String, Any?>>()

  init {
    // Register it before the module emits, because events sent earlier are not recorded in this
    // list.
    context.registerJSModule(RCTDeviceEventEmitter::class.java, this)
  }

  override fun emit(eventName: String, data: Any?) {
    emitted += eventName to data
  }
}

/** Starts MainActivity as Android does, with the managed restrictions a device would give. */
fun launchApp(restrictions: Bundle = Bundle()): ActivityController<MainActivity> {
  val app = RuntimeEnvironment.getApplication()
  // The restrictions are set before the activity is built because the app acts on them during
  // launch. An empty Bundle means no managed keys.
  shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(restrictions)
  val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  // setup drives create, start, postCreate, resume and visible, so the host and its context exist
  // when this returns.
  return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

/** The host that runs the app's packages. */
val MainActivity.host: ReactInstanceManager
  get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

val MainActivity.reactContext: ReactContext
  get() = host.currentReactContext!!

/**
 * The cast is unchecked, so a wrong T fails only where the module is used as that type.
 */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.module(name: String) = reactContext.nativeModules[name] as T

/**
 * Runs every task already due on the main looper, such as posted callbacks and delivered
 * broadcasts.
 */
fun idleMain() = ShadowLooper.idleMainLooper()
