// Stand-in for the React Native map library's LatLng and GeoJSONUtils (not served): a coordinate
// given to JS as a geojson position, [longitude, latitude].
package com.mapbox.rctmgl.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

class LatLng(val latitude: Double, val longitude: Double)

object GeoJSONUtils {
  @JvmStatic
  fun fromLatLng(latLng: LatLng): WritableArray {
    val array = Arguments.createArray()
    array.pushDouble(latLng.longitude)
    array.pushDouble(latLng.latitude)
    return array
  }
}
