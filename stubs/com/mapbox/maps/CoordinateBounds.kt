// Stand-in for the map library's CoordinateBounds (not served): a box of two geojson points.
package com.mapbox.maps

import com.mapbox.geojson.Point

class CoordinateBounds(val southwest: Point, val northeast: Point)
