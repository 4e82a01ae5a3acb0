// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.annotation

import android.graphics.Canvas
import android.graphics.Path
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

/** Keeps the annotations it created until they are deleted, and draws them on its MapView. */
abstract class AnnotationManager<A : Any, O> internal constructor(internal val mapView: MapView) {
    internal val annotations = ArrayList<A>()

    fun create(option: O): A {
        val annotation = build(option)
        annotations.add(annotation)
        mapView.invalidate()
        return annotation
    }

    /** Deleting an annotation that is already gone changes nothing. */
    open fun delete(annotation: A) {
        if (annotations.remove(annotation)) {
            mapView.invalidate()
        }
    }

    internal abstract fun build(option: O): A

    internal abstract fun draw(canvas: Canvas)

    internal fun density(): Float = mapView.resources.displayMetrics.density

    /** The points projected through the camera, joined in order; closed for polygon rings. */
    internal fun pathOf(points: List<Point>, close: Boolean, path: Path = Path()): Path {
        val map = mapView.getMapboxMap()
        points.forEachIndexed { i, point ->
            val pixel = map.pixelForCoordinate(point)
            if (i == 0) path.moveTo(pixel.x.toFloat(), pixel.y.toFloat())
            else path.lineTo(pixel.x.toFloat(), pixel.y.toFloat())
        }
        if (close) path.close()
        return path
    }
}
