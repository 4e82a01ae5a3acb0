// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import java.util.concurrent.CopyOnWriteArrayList

class PointAnnotationOptions {
    internal var point: Point? = null
    internal var iconImage: Bitmap? = null
    internal var iconOpacity = 1.0
    internal var iconRotate = 0.0
    internal var iconSize = 1.0
    internal var data: JsonElement? = null

    fun withPoint(point: Point): PointAnnotationOptions {
        this.point = point
        return this
    }

    fun withGeometry(geometry: Point): PointAnnotationOptions = withPoint(geometry)

    fun withIconImage(iconImage: Bitmap): PointAnnotationOptions {
        this.iconImage = iconImage
        return this
    }

    fun withIconOpacity(iconOpacity: Double): PointAnnotationOptions {
        this.iconOpacity = iconOpacity
        return this
    }

    /** Clockwise, in degrees. */
    fun withIconRotate(iconRotate: Double): PointAnnotationOptions {
        this.iconRotate = iconRotate
        return this
    }

    /** Scale of the icon bitmap. */
    fun withIconSize(iconSize: Double): PointAnnotationOptions {
        this.iconSize = iconSize
        return this
    }

    fun withData(data: JsonElement): PointAnnotationOptions {
        this.data = data
        return this
    }
}

class PointAnnotation internal constructor(options: PointAnnotationOptions) {
    val point: Point = checkNotNull(options.point) { "PointAnnotationOptions need a point" }
    internal val iconImage = options.iconImage
    internal val iconOpacity = options.iconOpacity
    internal val iconRotate = options.iconRotate
    internal val iconSize = options.iconSize
    private val data = options.data

    fun getData(): JsonElement? = data
}

/** Returns true when the click is consumed; later listeners are then not called. */
fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

/**
 * Draws each point as its icon centred on the point (a small dot when it has none). An icon that
 * collides with one already drawn is left out unless iconAllowOverlap is true; with
 * iconIgnorePlacement true an icon does not block later ones. No text is drawn, so the text
 * flags are held only. A map tap on an icon goes to the click listeners before the map click
 * listeners added after this manager.
 */
class PointAnnotationManager internal constructor(mapView: MapView) :
    AnnotationManager<PointAnnotation, PointAnnotationOptions>(mapView) {

    var iconAllowOverlap: Boolean? = null
    var iconIgnorePlacement: Boolean? = null
    var textAllowOverlap: Boolean? = null
    var textIgnorePlacement: Boolean? = null

    private val clickListeners = CopyOnWriteArrayList<OnPointAnnotationClickListener>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        mapView.getMapboxMap().addOnMapClickListener { point ->
            val map = mapView.getMapboxMap()
            val pixel = map.pixelForCoordinate(point)
            val hit = annotations.lastOrNull { boundsOf(it).contains(pixel.x.toFloat(), pixel.y.toFloat()) }
            hit != null && clickListeners.any { it.onAnnotationClick(hit) }
        }
    }

    fun addClickListener(listener: OnPointAnnotationClickListener) {
        clickListeners.add(listener)
    }

    override fun delete(annotation: PointAnnotation) {
        mapView.iconCache.remove(annotation)
        super.delete(annotation)
    }

    override fun build(option: PointAnnotationOptions): PointAnnotation = PointAnnotation(option)

    override fun draw(canvas: Canvas) {
        val placed = ArrayList<RectF>()
        for (annotation in annotations) {
            val bounds = boundsOf(annotation)
            if (iconAllowOverlap != true && placed.any { RectF.intersects(it, bounds) }) continue
            if (iconIgnorePlacement != true) placed.add(bounds)
            val alpha = (255 * annotation.iconOpacity).toInt().coerceIn(0, 255)
            val icon = scaledIcon(annotation)
            if (icon == null) {
                paint.color = Color.DKGRAY
                paint.alpha = alpha
                canvas.drawOval(bounds, paint)
            } else {
                paint.alpha = alpha
                canvas.save()
                canvas.rotate(annotation.iconRotate.toFloat(), bounds.centerX(), bounds.centerY())
                canvas.drawBitmap(icon, bounds.left, bounds.top, paint)
                canvas.restore()
            }
        }
    }

    private fun scaledIcon(annotation: PointAnnotation): Bitmap? {
        val image = annotation.iconImage ?: return null
        return mapView.iconCache.getOrPut(annotation) {
            val width = Math.max(1, (image.width * annotation.iconSize).toInt())
            val height = Math.max(1, (image.height * annotation.iconSize).toInt())
            Bitmap.createScaledBitmap(image, width, height, true)
        }
    }

    /** Where the icon is drawn on the view, unrotated. */
    private fun boundsOf(annotation: PointAnnotation): RectF {
        val pixel = mapView.getMapboxMap().pixelForCoordinate(annotation.point)
        val image = annotation.iconImage
        val halfWidth: Double
        val halfHeight: Double
        if (image == null) {
            halfWidth = DOT_RADIUS_DP * density() * annotation.iconSize
            halfHeight = halfWidth
        } else {
            halfWidth = image.width * annotation.iconSize / 2
            halfHeight = image.height * annotation.iconSize / 2
        }
        return RectF(
            (pixel.x - halfWidth).toFloat(), (pixel.y - halfHeight).toFloat(),
            (pixel.x + halfWidth).toFloat(), (pixel.y + halfHeight).toFloat()
        )
    }

    private companion object {
        const val DOT_RADIUS_DP = 5.0
    }
}

fun AnnotationPlugin.createPointAnnotationManager(mapView: MapView): PointAnnotationManager =
    PointAnnotationManager(mapView).also { managers.add(it) }
