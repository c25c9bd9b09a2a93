/*
 * Exposes biometric checks to React Native as a module named Biometrics. isAvailable resolves
 * whether the device can authenticate under a chosen policy. authenticate shows a system prompt
 * and settles a promise with the outcome. Both methods pass the caller's screenLockCredentials
 * flag through getAuthenticationPolicy, which adds device credentials only on newer API levels.
 * authenticate checks the activity and the reason first, then builds the prompt info. It then
 * wires a callback whose three handlers share one settled flag, and launches the prompt on the UI
 * thread.
 */
package com.velnonor.velnonor

import android.os.Build
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableNativeMap

private const val TAG = "BiometricsModule"

class BiometricsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * This is evaluated once per process and is true only when SDK_INT exceeds Q (API 29), that
     * is, API 30 and later.
     */
    private val screenLockCredentialsSupported: Boolean by lazy { Build.VERSION.SDK_INT > Build.VERSION_CODES.Q }
  }

  init {
    Log.i(TAG, "init screenLockCredentialsSupported: $screenLockCredentialsSupported")
  }

  @ReactMethod
  fun isAvailable(screenLockCredentials: Boolean, promise: Promise) {
    Log.i(TAG, "checking biometrics availability")
    val authenticationPolicy = getAuthenticationPolicy(screenLockCredentials)
    // Any result other than BIOMETRIC_SUCCESS counts as unavailable, for example no hardware or
    // nothing enrolled.
    val available =
      BiometricManager.from(reactContext.applicationContext)
        .canAuthenticate(authenticationPolicy) == BiometricManager.BIOMETRIC_SUCCESS
    Log.i(TAG, "biometrics available: $available")
    val result = WritableNativeMap().apply {
      putBoolean("available", available)
    }
    promise.resolve(result)
  }

  @ReactMethod
  fun authenticate(reasonArg: ReadableMap, optionsArg: ReadableMap, promise: Promise) {
    try {
      Log.i(TAG, "authenticating")
      // The prompt needs a FragmentActivity host, so any other activity, or none at all, rejects
      // the promise before anything is shown.
      val currentActivity = currentActivity as? FragmentActivity ?: run {
        promise.reject(Exception("no current activity found to display biometric prompt"))
        return
      }

      val reason = AuthenticationReason(reasonArg)
      if (!reason.isValid) {
        promise.reject(Exception("reason is invalid, title and description are required"))
        return
      }

      val options = AuthenticationOptions(optionsArg)
      val authenticationPolicy = getAuthenticationPolicy(options.screenLockCredentials)

      // The !! assertions hold because isValid has already rejected a null or blank title or
      // description above.
      val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(reason.title!!)
        .setSubtitle(reason.description!!)
        .setAllowedAuthenticators(authenticationPolicy)
        .apply {
          // Without device credentials the prompt needs its own way out.
          if (authenticationPolicy == BiometricManager.Authenticators.BIOMETRIC_STRONG) {
            // The builder requires negative text for a biometric-only prompt and refuses it when
            // device credentials are allowed, which is why the text is set only in this branch.
            setNegativeButtonText(currentActivity.getString(android.R.string.cancel))
          }
        }
        .build()

      // A failed attempt leaves the prompt open; only the first result settles the promise.
      var settled = false

      // The callbacks run on the activity's main executor, so settled is read and written on a
      // single thread.
      val biometricPrompt = BiometricPrompt(
        currentActivity,
        ContextCompat.getMainExecutor(currentActivity),
        object : BiometricPrompt.AuthenticationCallback() {
          // Errors, including cancellation through the negative button, reject the promise and
          // attach the message as userInfo.
          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            if (settled) return
            settled = true
            val error = Exception(errString.toString())
            Log.e(TAG, "authentication error", error)
            val result = WritableNativeMap().apply {
              putBoolean("success", false)
              putString("error", errString.toString())
            }
            promise.reject(Exception("authentication error"), result)
          }

          // This resolves rather than rejects, so the caller sees a rejected biometric as success
          // false. Any later success or error from the still-open prompt is then dropped by the
          // settled check.
          override fun onAuthenticationFailed() {
            if (settled) return
            settled = true
            Log.e(TAG, "authentication failed")
            val result = WritableNativeMap().apply {
              putBoolean("success", false)
            }
            promise.resolve(result)
          }

          override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
            if (settled) return
            settled = true
            Log.i(TAG, "authentication success")
            val result = WritableNativeMap().apply {
              putBoolean("success", true)
            }
            promise.resolve(result)
          }
        })

      // React methods are not invoked on the UI thread, so showing the prompt is posted there.
      UiThreadUtil.runOnUiThread {
        biometricPrompt.authenticate(promptInfo)
        Log.i(TAG, "presented prompt")
      }
    } catch (e: Exception) {
      // This catches only exceptions thrown synchronously above, such as a builder rejection.
      // Anything thrown inside the posted UI block escapes this handler.
      Log.e(TAG, "error while authenticating", e)
      promise.reject("$TAG: error while authenticating", e)
    }
  }

  override fun getName(): String {
    // JavaScript looks the module up by this name.
    return "Biometrics"
  }

  /**
   * For example, true on API 30 gives BIOMETRIC_STRONG or DEVICE_CREDENTIAL. True on API 29, or
   * false on any level, gives BIOMETRIC_STRONG alone.
   */
  private fun getAuthenticationPolicy(screenLockCredentials: Boolean): Int {
    return if (screenLockCredentials && screenLockCredentialsSupported) {
      BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
      BiometricManager.Authenticators.BIOMETRIC_STRONG
    }
  }
}
