/*
 * Hides app content from the recents screen when JavaScript enables it. On API 33 and above,
 * setEnabled toggles recents screenshots on mainActivity directly. Below that, onWindowFocusChange
 * sets FLAG_SECURE when the window loses focus and clears it when focus returns. enabled lives in
 * the companion so the focus callback sees the value the module set.
 */
package com.velnonor.velnonor

import android.os.Build
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.velnonor.velnonor.common.weak

class PrivacyScreenModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PrivacyScreen"

  @ReactMethod
  fun setEnabled(enable: Boolean) {
    enabled = enable
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      mainActivity?.setRecentsScreenshotEnabled(!enabled)
    }
  }

  companion object {
    var enabled = false

    var mainActivity: MainActivity? by weak()

    /**
     * Returns early on API 33 and above because setRecentsScreenshotEnabled covers that case
     * there. While the feature is disabled, any focus change clears the flag.
     */
    fun onWindowFocusChange(hasFocus: Boolean) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return
      }

      if (!hasFocus && enabled) {
        mainActivity?.window?.setFlags(
          WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE
        )
      } else {
        mainActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      }
    }
  }
}
