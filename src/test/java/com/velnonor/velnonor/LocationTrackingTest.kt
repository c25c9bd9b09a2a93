/*
 * Tests location tracking at three levels. The first is the managed switch that, at launch, either
 * enables and starts the service or disables it. The second is the foreground service that shows
 * each fix and stores it in a file. The third is the LocationManager flow over the fused provider.
 * Fixes are fed in through the platform location manager's shadow. Because the service works on a
 * background thread, waitFor polls while idling the main looper.
 */
package com.velnonor.velnonor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import android.location.LocationManager as AndroidLocationManager

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * This is the platform manager, imported under another name because the app's own class is also
   * called LocationManager.
   */
  private val providers = app.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager
  private val service = ComponentName(app, LocationTrackingService::class.java)

  private fun grantLocation() =
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

  /**
   * elapsedRealtimeNanos orders fixes in time. The default second 1 gives 1_000_000_000 ns, and
   * second 30 makes a later fix.
   */
  private fun fix(longitude: Double, latitude: Double, second: Long = 1) = Location(AndroidLocationManager.GPS_PROVIDER).apply {
    elapsedRealtimeNanos = second * 1_000_000_000
    this.longitude = longitude
    this.latitude = latitude
  }

  private fun command(action: String) = Intent(app, LocationTrackingService::class.java).putExtra("action", action)

  /**
   * Creates the service, then delivers one start command with startId 1, as the system would.
   */
  private fun startService() = Robolectric.buildService(LocationTrackingService::class.java, command("start")).create().startCommand(0, 1)

  private fun waitFor(condition: () -> Boolean) {
    // Gives up after five seconds and then fails through assertTrue instead of hanging.
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
      idleMain()
      Thread.sleep(10)
    }
    assertTrue(condition())
  }

  @Test
  fun managedSwitchOnEnablesAsksAndStartsTheService() {
    // The managed boolean rtLocationTracking turns tracking on at launch.
    val controller = launchApp(Bundle().apply { putBoolean("rtLocationTracking", true) })
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(service))
    assertArrayEquals(
      arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
      shadowOf(controller.get()).lastRequestedPermission.requestedPermissions,
    )
    // nextStartedService takes the intent off the queue, so the later call sees the stop command.
    val start = shadowOf(app).nextStartedService
    assertEquals(service, start.component)
    assertEquals("start", start.getStringExtra("action"))

    // Destroying the activity must send a stop command to the service.
    controller.pause().stop().destroy()
    assertEquals("stop", shadowOf(app).nextStartedService.getStringExtra("action"))
  }

  @Test
  fun managedSwitchOffDisablesTheService() {
    launchApp()
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(service))
    // With no restriction set, the service stays disabled and nothing is started.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun serviceShowsAndRecordsEachFix() {
    grantLocation()
    val controller = startService()
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals("location", notifications.notificationChannels.single().id)
    // The service runs in the foreground under notification id 123, which is read back below.
    assertEquals(123, shadowOf(controller.get()).lastForegroundNotificationId)

    val file = app.getFileStreamPath(FILENAME)
    val listeners = { shadowOf(providers).getLocationUpdateListeners(AndroidLocationManager.GPS_PROVIDER) }
    // The service registers its GPS listener asynchronously, and a fix simulated before that
    // reaches no listener.
    waitFor { listeners().isNotEmpty() }
    shadowOf(providers).simulateLocation(fix(13.4, 52.5))
    // the service writes from a background thread: wait until the whole history is there
    val holds = { history: String -> file.exists() && Regex("""^\d+, $history\n$""").matches(file.readText()) }
    waitFor { holds("13\\.4, 52\\.5") }
    val title = notifications.getNotification(123).extras.getString(Notification.EXTRA_TITLE)
    // The title carries the fix as longitude then latitude and ends with a space.
    assertEquals("Tracking user location at 13.4, 52.5 ", title)

    // a second start replaces the first collection instead of adding one
    file.writeText("Cleared")
    // The file was just overwritten, so the later holds check proves new content was written,
    // because holds matches only the whole file.
    val first = listeners().single()
    controller.withIntent(command("start")).startCommand(0, 2)
    // Waits until exactly one listener is registered and it is not the first, so the old
    // collection was removed rather than left beside the new one.
    waitFor { listeners().singleOrNull().let { it != null && it != first } }
    // Second 30 makes this fix newer than the first one.
    shadowOf(providers).simulateLocation(fix(2.35, 48.85, 30))
    waitFor { holds("2\\.35, 48\\.85") }

    controller.withIntent(command("stop")).startCommand(0, 3)
    // The stop command takes the service out of the foreground, and its listener is then removed.
    assertTrue(shadowOf(controller.get()).isForegroundStopped)
    waitFor { listeners().isEmpty() }
  }

  @Test
  fun serviceStartedWithoutPermissionDoesNotCrash() {
    val uncaught = mutableListOf<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    // Exceptions thrown on any thread are collected here instead of ending the run. The old
    // handler is restored in finally so later tests are unaffected.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
    try {
      startService()
      // A log entry under the service's tag shows that the missing permission was handled.
      waitFor { ShadowLog.getLogsForTag("LocationTrackingService").isNotEmpty() }
      assertEquals(listOf<Throwable>(), uncaught)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }
  }

  @Test
  fun locationFlowEmitsTheNewestFixOfEachBatchAndUnregistersWhenCollectionEnds() {
    grantLocation()
    val received = mutableListOf<Location>()
    val locations = LocationManager(app, LocationServices.getFusedLocationProviderClient(app))
    // Dispatchers.Unconfined starts collecting at once on this thread, so the listener exists
    // before the fixes are simulated.
    val job = CoroutineScope(Dispatchers.Unconfined).launch { locations.getLocation(1000).collect { received += it } }
    // Both fixes arrive as one batch, and only the newer one, at second 30, is emitted.
    shadowOf(providers).simulateLocation(AndroidLocationManager.GPS_PROVIDER, fix(1.0, 2.0), fix(3.0, 4.0, 30))
    idleMain()
    assertEquals(listOf(3.0 to 4.0), received.map { it.longitude to it.latitude })

    job.cancel()
    // Cancelling the collecting job must remove the listener.
    assertTrue(shadowOf(providers).getLocationUpdateListeners(AndroidLocationManager.GPS_PROVIDER).isEmpty())
  }

  @Test
  fun locationFlowFailsWithoutPermissionOrProviders() {
    val locations = LocationManager(app, LocationServices.getFusedLocationProviderClient(app))
    // runCatching keeps the failure's message, or gives null if the first value arrives.
    val failure = { runCatching { runBlocking { locations.getLocation(1000).first() } }.exceptionOrNull()?.message }
    assertEquals("Location permissions not granted", failure())

    grantLocation()
    shadowOf(providers).setProviderEnabled(AndroidLocationManager.GPS_PROVIDER, false)
    shadowOf(providers).setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, false)
    // With permission granted, turning off both the GPS and network providers produces the second
    // failure.
    assertEquals("GPS/Network is disabled", failure())
    // A failed start leaves no listener behind.
    assertTrue(shadowOf(providers).getLocationUpdateListeners().isEmpty())
  }
}
