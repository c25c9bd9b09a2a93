// Stand-in for Google Play services' fused location provider, a program on the device that is not
// here: it hands on to Android's own LocationManager, registering for each enabled provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
  @JvmStatic
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest private constructor() {
  /** Milliseconds between updates. */
  var interval: Long = 0

  companion object {
    @JvmStatic
    fun create() = LocationRequest()
  }
}

abstract class LocationCallback {
  open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>)

class FusedLocationProviderClient(context: Context) {
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val listeners = HashMap<LocationCallback, LocationListener>()

  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
    val listener = object : LocationListener {
      override fun onLocationChanged(location: Location) = onLocationChanged(listOf(location))

      override fun onLocationChanged(locations: List<Location>) = callback.onLocationResult(LocationResult(locations))
    }
    listeners[callback] = listener
    // Only providers that are enabled at this call are registered, so one turned on later sends
    // nothing, while Play services' fused client merges its sources itself and returns a Task.
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
      if (locationManager.isProviderEnabled(provider)) {
        locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper)
      }
    }
  }

  fun removeLocationUpdates(callback: LocationCallback) {
    listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
  }
}
