/*
 * Checks what a launcher start produces: the host's bundle and component, the exact native modules
 * and view manager, the lifecycle wiring of the runtime module, the activity references, and that
 * a configuration change is passed on as a broadcast.
 */
package com.velnonor.velnonor

import android.content.res.Configuration
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun launcherStartsTheHostWithEveryModuleOfThePackage() {
    val activity = launchApp().get()

    val manager = activity.host
    assertEquals("assets://index.android.bundle", manager.jsBundleFile)
    assertEquals("main", manager.mainComponentName)
    val context = manager.currentReactContext!!
    // The keys are compared in order, so registering a module in another order or under another
    // name fails the test.
    assertEquals(
      listOf(
        "RuntimeModule", "ApiSettingsModule", "RTLTelemetryModule", "RTLManagedAppConfigModule",
        "SharedPreferences", "Biometrics", "PrivacyScreen", "IconsModule", "ProGlove",
      ),
      context.nativeModules.keys.toList(),
    )
    assertEquals(listOf("PlotlyView"), manager.viewManagers.keys.toList())
    // The runtime module must listen for host lifecycle events, which RuntimeModuleTest relies on
    // when a host destroy drops its engine.
    assertTrue(context.lifecycleEventListeners.contains(context.nativeModules["RuntimeModule"] as RuntimeModule))
    assertSame(activity, context.currentActivity)
    // PrivacyScreenModule keeps the main activity in a field on the class itself, set during
    // launch.
    assertSame(activity, PrivacyScreenModule.mainActivity)
  }

  @Test
  fun configurationChangeIsBroadcast() {
    val controller = launchApp()
    val config = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    controller.configurationChange(config)

    // single fails if the action was broadcast zero times or several times for one change.
    val sent = shadowOf(app).broadcastIntents.single { it.action == "onConfigurationChanged" }
    @Suppress("DEPRECATION")
    val carried = sent.getParcelableExtra<Configuration>("newConfig")!!
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, carried.orientation)
  }
}
