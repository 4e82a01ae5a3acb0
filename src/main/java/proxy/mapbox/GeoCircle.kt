/*
 * Builds a circle outline as GeoJSON points by offsetting the centre on a sphere, ready for a line
 * layer to draw.
 */
package proxy.mapbox

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.mapbox.geojson.Point

/** Circles on the map drawn as lines. */
object GeoCircle {

    /** A closed ring round center at radiusMeters, one point per degree; the last point repeats the first. */
    fun circlePoints(center: Point, radiusMeters: Int): List<Point> {
        // LatLng takes latitude first and Point.fromLngLat takes longitude first, so the order
        // swaps going in and coming back out.
        val origin = LatLng(center.latitude(), center.longitude())
        return (0..360).map { heading ->
            val p = SphericalUtil.computeOffset(origin, radiusMeters.toDouble(), (heading % 360).toDouble())
            Point.fromLngLat(p.longitude, p.latitude)
        }
    }
}
