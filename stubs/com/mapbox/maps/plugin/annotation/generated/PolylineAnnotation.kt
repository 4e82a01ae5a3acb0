// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PolylineAnnotationOptions {
    internal var points: List<Point> = emptyList()
    internal var lineWidth = 1.0
    internal var lineColor = Color.BLACK
    internal var lineOpacity = 1.0
    internal var lineJoin: LineJoin? = null
    internal var lineGapWidth = 0.0

    fun withPoints(points: List<Point>): PolylineAnnotationOptions {
        this.points = points
        return this
    }

    /** In dp. */
    fun withLineWidth(lineWidth: Double): PolylineAnnotationOptions {
        this.lineWidth = lineWidth
        return this
    }

    fun withLineColor(lineColor: Int): PolylineAnnotationOptions {
        this.lineColor = lineColor
        return this
    }

    fun withLineOpacity(lineOpacity: Double): PolylineAnnotationOptions {
        this.lineOpacity = lineOpacity
        return this
    }

    fun withLineJoin(lineJoin: LineJoin): PolylineAnnotationOptions {
        this.lineJoin = lineJoin
        return this
    }

    /** In dp: a gap of this width is left along the middle, so the line shows as two strokes. */
    fun withLineGapWidth(lineGapWidth: Double): PolylineAnnotationOptions {
        this.lineGapWidth = lineGapWidth
        return this
    }
}

class PolylineAnnotation internal constructor(options: PolylineAnnotationOptions) {
    internal val points = options.points.toList()
    internal val lineWidth = options.lineWidth
    internal val lineColor = options.lineColor
    internal val lineOpacity = options.lineOpacity
    internal val lineJoin = options.lineJoin
    internal val lineGapWidth = options.lineGapWidth
}

class PolylineAnnotationManager internal constructor(mapView: MapView) :
    AnnotationManager<PolylineAnnotation, PolylineAnnotationOptions>(mapView) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val gapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun build(option: PolylineAnnotationOptions): PolylineAnnotation = PolylineAnnotation(option)

    override fun draw(canvas: Canvas) {
        val density = density()
        for (line in annotations) {
            if (line.points.size < 2) continue
            val path = pathOf(line.points, false)
            val join = line.lineJoin?.paintJoin ?: Paint.Join.MITER
            paint.strokeJoin = join
            paint.color = line.lineColor
            paint.alpha = (Color.alpha(line.lineColor) * line.lineOpacity).toInt().coerceIn(0, 255)
            val width = (line.lineWidth * density).toFloat()
            if (line.lineGapWidth > 0.0) {
                val gap = (line.lineGapWidth * density).toFloat()
                val layer = canvas.saveLayer(null, null)
                paint.strokeWidth = gap + 2 * width
                canvas.drawPath(path, paint)
                gapPaint.strokeJoin = join
                gapPaint.strokeWidth = gap
                canvas.drawPath(path, gapPaint)
                canvas.restoreToCount(layer)
            } else {
                paint.strokeWidth = width
                canvas.drawPath(path, paint)
            }
        }
    }
}

fun AnnotationPlugin.createPolylineAnnotationManager(mapView: MapView): PolylineAnnotationManager =
    PolylineAnnotationManager(mapView).also { managers.add(it) }
