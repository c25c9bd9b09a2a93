// Stand-in for React Native's default host, delegate and architecture flags (old architecture).
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
  ReactNativeHost(application) {
  protected open fun isNewArchEnabled(): Boolean = false

  protected open fun isHermesEnabled(): Boolean? = true
}

/**
 * fabricEnabled is ignored here, while React Native uses it to turn on Fabric rendering.
 */
class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = false
}
