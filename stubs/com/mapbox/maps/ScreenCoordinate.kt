// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps

/** A position on the map view, in pixels from its top-left corner. */
class ScreenCoordinate(val x: Double, val y: Double)
