// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PolygonAnnotationOptions {
    internal var points: List<List<Point>> = emptyList()
    internal var fillColor = Color.BLACK
    internal var fillOpacity = 1.0
    internal var fillOutlineColor: Int? = null

    /** The outer ring first, then any holes. */
    fun withPoints(points: List<List<Point>>): PolygonAnnotationOptions {
        this.points = points
        return this
    }

    fun withFillColor(fillColor: Int): PolygonAnnotationOptions {
        this.fillColor = fillColor
        return this
    }

    /** Applies to the fill and its outline. */
    fun withFillOpacity(fillOpacity: Double): PolygonAnnotationOptions {
        this.fillOpacity = fillOpacity
        return this
    }

    /** Without it the outline takes the fill colour. */
    fun withFillOutlineColor(fillOutlineColor: Int): PolygonAnnotationOptions {
        this.fillOutlineColor = fillOutlineColor
        return this
    }
}

class PolygonAnnotation internal constructor(options: PolygonAnnotationOptions) {
    internal val points = options.points.map { it.toList() }
    internal val fillColor = options.fillColor
    internal val fillOpacity = options.fillOpacity
    internal val fillOutlineColor = options.fillOutlineColor ?: options.fillColor
}

class PolygonAnnotationManager internal constructor(mapView: MapView) :
    AnnotationManager<PolygonAnnotation, PolygonAnnotationOptions>(mapView) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun build(option: PolygonAnnotationOptions): PolygonAnnotation = PolygonAnnotation(option)

    override fun draw(canvas: Canvas) {
        for (polygon in annotations) {
            val path = Path()
            path.fillType = Path.FillType.EVEN_ODD
            polygon.points.filter { it.size > 2 }.forEach { pathOf(it, true, path) }
            paint.style = Paint.Style.FILL
            paint.color = polygon.fillColor
            paint.alpha = (Color.alpha(polygon.fillColor) * polygon.fillOpacity).toInt().coerceIn(0, 255)
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = polygon.fillOutlineColor
            paint.alpha = (Color.alpha(polygon.fillOutlineColor) * polygon.fillOpacity).toInt().coerceIn(0, 255)
            canvas.drawPath(path, paint)
        }
    }
}

fun AnnotationPlugin.createPolygonAnnotationManager(mapView: MapView): PolygonAnnotationManager =
    PolygonAnnotationManager(mapView).also { managers.add(it) }
