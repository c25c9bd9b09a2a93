/*
 * Converts map coordinate bounds into a React Native array of two points, each built by
 * GeoJSONUtils.fromLatLng from that corner's latitude and longitude.
 */
package com.mapbox.rctmgl.utils.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.mapbox.maps.CoordinateBounds
import com.mapbox.rctmgl.utils.GeoJSONUtils
import com.mapbox.rctmgl.utils.LatLng

fun CoordinateBounds.toReadableArray(): ReadableArray {
  val array = Arguments.createArray()
  val neLatLng = LatLng(this.northeast.latitude(), this.northeast.longitude())
  val swLatLng = LatLng(this.southwest.latitude(), this.southwest.longitude())
  // The order is fixed: index 0 holds the northeast corner and index 1 the southwest.
  array.pushArray(GeoJSONUtils.fromLatLng(neLatLng))
  array.pushArray(GeoJSONUtils.fromLatLng(swLatLng))
  return array
}
