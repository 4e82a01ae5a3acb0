// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps

import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.StyleExtension

/**
 * The map of one MapView: it keeps the camera and the loaded style, and projects between
 * coordinates and view pixels with a plain Web-Mercator projection around the camera centre,
 * turned by the bearing. The map is drawn flat: pitch is kept but does not tilt the projection.
 */
class MapboxMap internal constructor(internal val view: MapView) {
    private var center: Point = Point.fromLngLat(0.0, 0.0)
    private var zoom = 0.0
    private var bearing = 0.0
    private var pitch = 0.0
    private var style: Style? = null

    val cameraState: CameraState
        get() = CameraState(center, zoom, bearing, pitch)

    fun setCamera(options: CameraOptions) {
        options.center?.let { center = it }
        options.zoom?.let { zoom = it }
        options.bearing?.let { bearing = it }
        options.pitch?.let { pitch = it }
        view.invalidate()
    }

    fun pixelForCoordinate(point: Point): ScreenCoordinate {
        val size = worldSize()
        val dx = mercatorX(point.longitude(), size) - mercatorX(center.longitude(), size)
        val dy = mercatorY(point.latitude(), size) - mercatorY(center.latitude(), size)
        val b = Math.toRadians(bearing)
        return ScreenCoordinate(
            view.width / 2.0 + dx * Math.cos(b) + dy * Math.sin(b),
            view.height / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)
        )
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val size = worldSize()
        val sx = pixel.x - view.width / 2.0
        val sy = pixel.y - view.height / 2.0
        val b = Math.toRadians(bearing)
        val x = mercatorX(center.longitude(), size) + sx * Math.cos(b) - sy * Math.sin(b)
        val y = mercatorY(center.latitude(), size) + sx * Math.sin(b) + sy * Math.cos(b)
        var lng = x / size * 360.0 - 180.0
        lng -= 360.0 * Math.floor((lng + 180.0) / 360.0)
        val lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / size))))
        return Point.fromLngLat(lng, lat)
    }

    /** Loads the style at once and hands it to onStyleLoaded. */
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        val loaded = Style(styleUri)
        style = loaded
        view.invalidate()
        onStyleLoaded?.onStyleLoaded(loaded)
    }

    fun loadStyle(styleExtension: StyleExtension, onStyleLoaded: Style.OnStyleLoaded? = null) {
        loadStyleUri(styleExtension.styleUri, onStyleLoaded)
    }

    /** The loaded style, or null before the first load. */
    fun getStyle(): Style? = style

    /** Moves the camera so the map follows a finger that moved by (dx, dy) pixels. */
    internal fun panBy(dx: Float, dy: Float) {
        center = coordinateForPixel(ScreenCoordinate(view.width / 2.0 - dx, view.height / 2.0 - dy))
        view.invalidate()
    }

    /** Width of the whole world in pixels: 512 dp at zoom 0, doubling with each zoom level. */
    private fun worldSize(): Double = 512.0 * view.resources.displayMetrics.density * Math.pow(2.0, zoom)

    private fun mercatorX(lng: Double, size: Double): Double = (lng + 180.0) / 360.0 * size

    private fun mercatorY(lat: Double, size: Double): Double {
        val phi = Math.toRadians(lat.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return (1.0 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2.0 * size
    }

    private companion object {
        const val MAX_LATITUDE = 85.051128779806
    }
}
