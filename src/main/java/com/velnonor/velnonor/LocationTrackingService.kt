/*
 * Runs a service that starts tracking on a "start" extra and stops it on any other action. While
 * tracking, it collects a location every 20 seconds and shows each fix in its foreground
 * notification. Each fix is appended to an in-memory history, and the whole history is then
 * rewritten to a private app file. The file therefore mirrors the list after every fix, unless the
 * file contained "Cleared", in which case the list is emptied first.
 */
package com.velnonor.velnonor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

const val FILENAME = "location.txt"

class LocationTrackingService : Service() {
  private lateinit var notificationManager: NotificationManager
  private lateinit var locationManager: LocationManager
  /**
   * These are text lines in arrival order. The trim-then-add steps below keep the list at 501
   * entries or fewer.
   */
  private val locations = mutableListOf<String>()
  /**
   * This handle is null before the first start. It is kept so a later start or stop can cancel the
   * running collection.
   */
  private var tracking: Job? = null

  /**
   * Binding is not offered, so the service is driven only through start commands.
   */
  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  override fun onCreate() {
    notificationManager =
      getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    locationManager =
      LocationManager(applicationContext, LocationServices.getFusedLocationProviderClient(applicationContext))
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // A null intent, missing extras or any value other than "start" takes the stop branch.
    val action = intent?.extras?.get("action")
    if (action == "start") {
      // Creating a channel whose id already exists does not duplicate it, so repeated starts reuse
      // the "location" channel.
      val channel =
        NotificationChannel(
          "location",
          "Location",
          NotificationManager.IMPORTANCE_DEFAULT,
        )

      notificationManager.createNotificationChannel(channel)

      val notification =
        NotificationCompat.Builder(applicationContext, "location")
          .setContentTitle("Tracking user location...")
          .setContentText("[Debug]")
          .setSmallIcon(R.drawable.spinner_dropdown_background)
          .build()

      // 1000 × 20 = 20,000 ms, so updates are requested every 20 seconds. A new start replaces
      // the collection of the one before.
      tracking?.cancel()
      tracking = locationManager
        .getLocation(1000L * 20)
        .onEach { location ->
          val updatedNotification = NotificationCompat.Builder(applicationContext, "location")
            .setContentTitle("Tracking user location at " + location.longitude + ", " + location.latitude + " ")
            .setContentText("[Debug]")
            .setSmallIcon(R.drawable.spinner_dropdown_background)
            .build()

          // This uses the same id 123 as startForeground, so each fix replaces the foreground
          // notification's text instead of adding a new one.
          notificationManager.notify(123, updatedNotification)

          // A file containing "Cleared" resets the stored history
          if (baseContext.getFileStreamPath(FILENAME).exists()) {
            applicationContext.openFileInput(FILENAME).bufferedReader().use {
              if (it.readText().contains("Cleared")) {
                locations.clear()
              }
            }
          }

          // When there are already 501 entries, the oldest is removed before the add, so the count
          // returns to 501.
          if (locations.count() > 500) {
            locations.removeFirst()
          }

          // The time is in whole seconds, and longitude comes before latitude. For example,
          // 1234567 ms gives a line starting "1234, ".
          locations.add("${System.currentTimeMillis() / 1000}, ${location.longitude}, ${location.latitude}\n")

          // MODE_PRIVATE overwrites the file, so the joined list replaces the earlier content
          // completely.
          applicationContext.openFileOutput(FILENAME, Context.MODE_PRIVATE).use {
            it.write(locations.joinToString("").toByteArray())
          }
        }
        // Missing permissions or disabled providers end the flow with an exception.
        .catch { Log.e("LocationTrackingService", "location tracking failed", it) }
        .launchIn(CoroutineScope(SupervisorJob() + Dispatchers.IO))

      // Promotes the service to the foreground with the initial notification under id 123, which
      // each fix later updates.
      startForeground(123, notification)
    } else {
      // Removes the notification and ends the location collection started above.
      stopForeground(true)
      tracking?.cancel()
    }

    // With the default start mode, the system may restart the service with a null intent, and that
    // goes to the stop branch.
    return super.onStartCommand(intent, flags, startId)
  }
}
