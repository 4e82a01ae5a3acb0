// Stand-in for the Mapbox Maps SDK v10 (GeoJSON Point), written from its callers in
// proxy/mapbox/ProxyMapBox.kt; not the SDK's code.
package com.mapbox.geojson

/** A geographic position in degrees. */
class Point private constructor(private val lng: Double, private val lat: Double) {

    fun longitude(): Double = lng

    fun latitude(): Double = lat

    companion object {
        @JvmStatic
        fun fromLngLat(longitude: Double, latitude: Double): Point = Point(longitude, latitude)
    }
}
