/*
 * Exposes fused location updates as a cold Flow. Each collection first checks location permission
 * and provider state, then registers a callback on the main looper at the given interval. The
 * callback forwards the newest fix of each batch into the flow, and the callback is unregistered
 * when collection ends.
 */
package com.velnonor.velnonor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class LocationManager(
  private val context: Context,
  private val locationProvider: FusedLocationProviderClient
) {
  fun getLocation(interval: Long): Flow<Location> {
    return callbackFlow {
      // The check passes if either permission is granted. The exception is thrown inside the
      // producer, so it reaches the collector as a flow failure, not at call time.
      if (ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_COARSE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_FINE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        throw Exception("Location permissions not granted")
      }

      var locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
      var gps_enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
      var network_enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

      // Updates are requested only when the GPS or network provider is enabled, or both are.
      if(!gps_enabled && !network_enabled) {
        throw Exception("GPS/Network is disabled")
      }

      @Suppress("DEPRECATION")
      val locationRequest = LocationRequest.create()
        .also {
          // The interval is in milliseconds.
          it.interval = interval
        }
      val locationCallback =
        object : LocationCallback() {
          override fun onLocationResult(result: LocationResult) {
            super.onLocationResult(result)

            // A batch can hold several fixes, so only the last one is emitted, and an empty batch
            // emits nothing.
            val location = result.locations.lastOrNull() ?: return

            // Because send suspends, it runs in a coroutine launched in the producer scope, not
            // directly in the main-thread callback.
            launch { send(location) }
          }
        }

      locationProvider.requestLocationUpdates(
        locationRequest,
        locationCallback,
        Looper.getMainLooper(),
      )

      // This keeps the producer open until the collector stops, then removes the callback so
      // updates end with the collection.
      awaitClose { locationProvider.removeLocationUpdates(locationCallback) }
    }
  }
}
