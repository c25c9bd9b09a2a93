/*
 * Calls each native module of a launched app the way JavaScript would and checks what settles its
 * promise. The modules covered are managed config, telemetry, biometrics, privacy screen, icons
 * and the barcode scanner module. Modules come from the running context. A plain
 * ReactApplicationContext with no activity covers the paths that need one. The setup launch sets
 * an apiUrl restriction that the managed config test reads back.
 */
package com.velnonor.velnonor

import android.content.ComponentName
import android.content.Intent
import android.content.RestrictionsManager
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: MainActivity

  @Before
  fun launch() {
    activity = launchApp(Bundle().apply { putString("apiUrl", "https://api.example") }).get()
  }

  /** A module of the running app, called as JS calls it: the last argument is its promise. */
  private fun <T> call(module: String, method: T.(TestPromise) -> Unit) = TestPromise().also { activity.module<T>(module).method(it) }

  /**
   * A fresh context with no current activity, used for the paths that must reject without one.
   */
  private fun withoutActivity() = ReactApplicationContext(app)

  @Test
  fun managedConfigResolvesTheRestrictionsOrRejects() {
    val config = call<RTLManagedAppConfigModule>("RTLManagedAppConfigModule") { fetch(it) }
    assertEquals(mapOf("apiUrl" to "https://api.example"), config.resolved)

    // With no restrictions at all, fetch rejects with the NullPointerException it hits instead of
    // resolving a map.
    shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(null)
    assertTrue(call<RTLManagedAppConfigModule>("RTLManagedAppConfigModule") { fetch(it) }.rejected is NullPointerException)
  }

  @Test
  fun telemetryGivesTheStartupTime() {
    // The startup time is wall clock minus time since boot, and it is sampled between two such
    // readings. For example, 10_000 ms of wall clock and 4_000 ms since boot give 6_000. The two
    // bounds allow for the clock ticking between calls.
    val before = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    val startup = activity.module<RTLTelemetryModule>("RTLTelemetryModule").getConstants()["systemStartupTimeMilliseconds"] as Long
    val after = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    assertTrue(startup in before..after)
  }

  @Test
  fun biometricsPromptsAndSettlesAsThePromptEnds() {
    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    // isAvailable resolves a map holding only available once the manager reports that it can
    // authenticate.
    assertEquals(mapOf("available" to true), call<BiometricsModule>("Biometrics") { isAvailable(false, it) }.resolved)

    val reason = WritableNativeMap().apply {
      putString("title", "Sign in")
      putString("description", "Confirm it is you")
    }
    val options = WritableNativeMap().apply { putBoolean("screenLockCredentials", true) }
    // Each run starts authenticate and idles so the prompt is shown. It then checks the title,
    // ends the session as given, and idles again so the result reaches the promise.
    val prompt = { end: () -> Unit ->
      call<BiometricsModule>("Biometrics") { authenticate(reason, options, it) }.also {
        idleMain()
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        end()
        idleMain()
      }
    }
    assertEquals(mapOf("success" to true), prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.resolved)
    // the prompt stays open after a failed attempt; what follows must not settle the promise again
    val failed = prompt {
      // The failed attempt resolves success false at once. The success that follows arrives while
      // the prompt is still open and must not settle the promise again, so settles stays 1.
      ShadowBiometricPrompt.failCurrentSessionOnce()
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }
    assertEquals(mapOf("success" to false), failed.resolved)
    assertEquals(1, failed.settles)
    // An error rejects with a fixed message and puts the error text in userInfo beside success
    // false. The numeric code does not appear in userInfo.
    val error = prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts") }
    assertEquals("authentication error", error.rejected!!.message)
    assertEquals(mapOf("success" to false, "error" to "Too many attempts"), error.userInfo)

    // strong biometrics only: the prompt gets a cancel button instead of the screen lock
    options.putBoolean("screenLockCredentials", false)
    // The same options map was changed in place, so this run asks without screen lock credentials.
    assertEquals(mapOf("success" to true), prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.resolved)
  }

  @Test
  fun biometricsRejectsAnInvalidReasonOrNoActivity() {
    val blank = WritableNativeMap().apply {
      // A title of only a space counts as missing.
      putString("title", " ")
      putString("description", "Confirm it is you")
    }
    val invalid = call<BiometricsModule>("Biometrics") { authenticate(blank, WritableNativeMap(), it) }
    assertEquals("reason is invalid, title and description are required", invalid.rejected!!.message)

    // Even with the blank reason, the missing activity is what gets reported, so the activity
    // check comes before reason validation.
    val noActivity = TestPromise().also { BiometricsModule(withoutActivity()).authenticate(blank, WritableNativeMap(), it) }
    assertEquals("no current activity found to display biometric prompt", noActivity.rejected!!.message)
  }

  /** Keeps what an activity last told the system about recents screenshots (robolectric.properties adds it). */
  @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
  class RecentsScreenshots {
    /**
     * Robolectric calls this instead of the hidden platform method, and the token is ignored.
     */
    @Implementation
    fun setRecentsScreenshotEnabled(token: IBinder, enabled: Boolean) {
      last = enabled
    }

    companion object {
      /**
       * This is shared across tests and never reset, so a test reads it only after a call of its
       * own.
       */
      var last: Boolean? = null
    }
  }

  @Test
  fun privacyScreenTurnsRecentsScreenshotsOffWhileEnabled() {
    val privacy = activity.module<PrivacyScreenModule>("PrivacyScreen")
    privacy.setEnabled(true)
    // Enabling privacy turns recents screenshots off.
    assertEquals(false, RecentsScreenshots.last)
    activity.onWindowFocusChanged(false)
    // Losing window focus does not set FLAG_SECURE while privacy is enabled.
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    privacy.setEnabled(false)
    assertEquals(true, RecentsScreenshots.last)
  }

  @Test
  fun iconsAreReadFromAssetsAndCached() {
    // The module's result is compared with the asset text trimmed of surrounding whitespace.
    val svg = app.assets.open("placeholder.svg").bufferedReader().readText().trim()
    assertEquals(svg, call<IconsModule>("IconsModule") { getIcon("placeholder", it) }.resolved)
    // A second call for the same name must give the same text.
    assertEquals(svg, call<IconsModule>("IconsModule") { getIcon("placeholder", it) }.resolved)
    // A missing icon resolves an empty string rather than rejecting.
    assertEquals("", call<IconsModule>("IconsModule") { getIcon("missing", it) }.resolved)
  }

  @Test
  fun proGloveTalksToTheScannerAppThroughBroadcasts() {
    // Registered before any call, so every emitted event is captured.
    val events = TestEvents(activity.reactContext)
    val broadcasts = { shadowOf(app).broadcastIntents.map { it.action } }
    // Before any state broadcast the state is DISCONNECTED, and initialize asks the scanner app
    // for its state by broadcast.
    assertEquals(mapOf("scannerState" to "DISCONNECTED"), call<ProGloveModule>("ProGlove") { initialize(it) }.resolved)
    assertTrue("com.proglove.api.GET_SCANNER_STATE" in broadcasts())

    app.sendBroadcast(Intent("com.proglove.api.SCANNER_STATE").putExtra("com.proglove.api.extra.SCANNER_STATE", "CONNECTED"))
    app.sendBroadcast(
      Intent("com.proglove.api.BARCODE")
        .putExtra("com.proglove.api.extra.BARCODE_DATA", "4006381333931")
        .putExtra("com.proglove.api.extra.BARCODE_SYMBOLOGY", "EAN-13"),
    )
    // The broadcasts reach the module's receiver only when the main looper runs. The scanner state
    // and the barcode then arrive as events in that order, with the barcode's extras as map keys.
    idleMain()
    assertEquals(
      listOf(
        "proglove_onScannerStateChange" to mapOf("scannerState" to "CONNECTED"),
        "proglove_onScannedBarcode" to mapOf(
          "com.proglove.api.extra.BARCODE_DATA" to "4006381333931",
          "com.proglove.api.extra.BARCODE_SYMBOLOGY" to "EAN-13",
        ),
      ),
      events.emitted,
    )
    // initialize now reports the state last received.
    assertEquals(mapOf("scannerState" to "CONNECTED"), call<ProGloveModule>("ProGlove") { initialize(it) }.resolved)

    call<ProGloveModule>("ProGlove") { triggerFeedback(3, it) }
    // The feedback broadcast is the latest one and carries the sequence id as given.
    val feedback = shadowOf(app).broadcastIntents.last()
    assertEquals("com.proglove.api.PLAY_FEEDBACK", feedback.action)
    assertEquals(3, feedback.getIntExtra("com.proglove.api.extra.FEEDBACK_SEQUENCE_ID", 0))
    call<ProGloveModule>("ProGlove") { disconnect(it) }
    assertTrue("com.proglove.api.DISCONNECT" in broadcasts())

    // initPairing settles once and starts the scanner app's pairing activity.
    assertEquals(1, call<ProGloveModule>("ProGlove") { initPairing(it) }.settles)
    assertEquals(
      ComponentName("de.proglove.connect", "de.proglove.coreui.activities.PairingActivity"),
      shadowOf(activity).nextStartedActivity.component,
    )
    // Without an activity, pairing rejects instead of starting anything.
    val noActivity = TestPromise().also { ProGloveModule(withoutActivity()).initPairing(it) }
    assertEquals("no current activity found to display the pairing activity", noActivity.rejected!!.message)
  }
}
