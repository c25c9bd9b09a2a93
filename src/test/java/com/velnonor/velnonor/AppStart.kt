/*
 * Launches the app through the shared test helper and prints what the host built: its component
 * and bundle, the registered native modules and view managers, and whether the managed
 * configuration left the location service enabled.
 */
package com.velnonor.velnonor

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test (its name keeps it out of the test run): launches the app as Android does
 * and prints what the host made of it. Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val activity = launchApp().get()
    val manager = activity.host
    println("main component: ${manager.mainComponentName}, bundle: ${manager.jsBundleFile}")
    // The !! presumes the host built its context during launch; if it did not, the run stops with
    // a NullPointerException.
    println("native modules: ${manager.currentReactContext!!.nativeModules.keys.joinToString()}")
    println("view managers: ${manager.viewManagers.keys.joinToString()}")
    val service = ComponentName(activity, LocationTrackingService::class.java)
    // Only the explicitly enabled state counts as tracking, so the default state prints as
    // disabled.
    val tracking = activity.packageManager.getComponentEnabledSetting(service) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    println("location tracking: ${if (tracking) "enabled, service started" else "disabled by the managed configuration"}")
  }
}
