// Stand-in for React Native's ReactActivityDelegate: loads the main component into the host and
// hands the activity's lifecycle on to it.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  private val reactInstanceManager: ReactInstanceManager
    get() = (activity!!.application as ReactApplication).reactNativeHost.reactInstanceManager

  open fun onCreate(savedInstanceState: Bundle?) {
    // Unlike React Native's delegate, this sets no root view as the activity's content.
    mainComponentName?.let { reactInstanceManager.startReactApplication(it) }
  }

  open fun onResume() {
    reactInstanceManager.onHostResume(activity!!)
  }

  open fun onPause() {
    reactInstanceManager.onHostPause()
  }

  open fun onDestroy() {
    reactInstanceManager.onHostDestroy()
  }
}
