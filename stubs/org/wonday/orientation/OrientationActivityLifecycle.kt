// Stand-in for react-native-orientation-locker's lifecycle callbacks: the app registers them; with
// no JS side to tell of orientation changes they do nothing.
package org.wonday.orientation

import android.app.Activity
import android.app.Application
import android.os.Bundle

class OrientationActivityLifecycle private constructor() : Application.ActivityLifecycleCallbacks {
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityResumed(activity: Activity) {}
  override fun onActivityPaused(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityDestroyed(activity: Activity) {}

  companion object {
    private val instance = OrientationActivityLifecycle()

    @JvmStatic
    fun getInstance() = instance
  }
}
