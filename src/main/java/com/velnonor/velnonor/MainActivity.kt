/*
 * Hosts the React Native root component "main" and passes certain Android lifecycle events on. On
 * creation, if the resource flag is on and the managed restriction under IS_TRACKING_ENABLED is
 * true, it enables the tracking service component, requests location permissions when needed and
 * sends the service "start". If the flag is on but the restriction is false, it disables the
 * component instead. Destruction sends "stop" to the service, configuration changes are
 * rebroadcast, and window focus changes go to PrivacyScreenModule.
 */
package com.velnonor.velnonor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.app.ActivityCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component.
   */
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passing null means no saved instance state is restored into the activity.
    super.onCreate(null)

    // The activity is registered with PrivacyScreenModule before any focus change is forwarded to
    // it.
    PrivacyScreenModule.mainActivity = this

    // If this flag is false, the service component keeps its current enabled state and is not
    // started.
    var isLocationTrackingEnabled = resources.getBoolean(R.bool.is_location_tracking_enabled)
    if(isLocationTrackingEnabled){

      val restrictionsManager = applicationContext.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
      val appRestrictions = restrictionsManager.applicationRestrictions
      // When the key is absent, getBoolean returns false, so tracking stays off unless the
      // restriction turns it on.
      var isEnabledByRestrictions = appRestrictions.getBoolean(IS_TRACKING_ENABLED)

      var componentName: ComponentName = ComponentName(this, LocationTrackingService::class.java)
      if(isEnabledByRestrictions){
        // DONT_KILL_APP keeps the app process running while the component state changes.
        packageManager.setComponentEnabledSetting(
          componentName,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP)

        // The request is made when either permission is missing. It is asynchronous, so the
        // service starts before the user answers, and the service's flow fails if neither
        // permission is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
          || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(
            /* activity = */ this,
            /* permissions = */ arrayOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
          ),
            /* requestCode = */ 0,
          )
        }

        // The "start" extra is what makes the service create its notification and begin
        // collecting.
        val serviceIntent: Intent = Intent(applicationContext, LocationTrackingService::class.java)
        serviceIntent.putExtra("action","start")
        applicationContext.startService(serviceIntent)
      }
      else {
        // This runs when the flag is on but the restriction is false or missing.
        packageManager.setComponentEnabledSetting(
          componentName,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP)
      }
    }
  }

  /**
   * Returns the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] wrapped for Expo modules.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          false,
          DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ))
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    return super.dispatchTouchEvent(ev)
  }
  /**
   * Get Lifecycle callbacks for android not available on react native side.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
      super.onConfigurationChanged(newConfig)

      // Receivers of the "onConfigurationChanged" action get the new Configuration as a Parcelable
      // under the "newConfig" extra.
      val intent = Intent("onConfigurationChanged")
      intent.putExtra("newConfig", newConfig)
      this.sendBroadcast(intent)
  }

  override fun onDestroy(){
    super.onDestroy()

    // "Stop" is sent even if tracking never started, and the service then leaves the foreground
    // and cancels any collection it holds.
    val serviceIntent: Intent = Intent(applicationContext, LocationTrackingService::class.java)
    serviceIntent.putExtra("action","stop")
    applicationContext.startService(serviceIntent)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Focus gains and losses are passed unchanged to PrivacyScreenModule.
    PrivacyScreenModule.onWindowFocusChange(hasFocus)
  }

  /**
   * This is the key read from the app's managed restrictions bundle in onCreate.
   */
  private val IS_TRACKING_ENABLED = "rtLocationTracking"
}
