// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.gestures

import android.content.Context
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import java.util.concurrent.CopyOnWriteArrayList

/** Returns true when the click is consumed; later listeners are then not called. */
fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

/** Returns true when the long click is consumed; later listeners are then not called. */
fun interface OnMapLongClickListener {
    fun onMapLongClick(point: Point): Boolean
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)

    /** Called before each pan step; true keeps the camera still for that step. */
    fun onMove(detector: MoveGestureDetector): Boolean

    fun onMoveEnd(detector: MoveGestureDetector)
}

/** The gesture listeners of one MapView, which calls them from its touch handling. */
class GesturesPlugin internal constructor(context: Context) {
    internal val moveDetector = MoveGestureDetector(context)
    internal val clickListeners = CopyOnWriteArrayList<OnMapClickListener>()
    internal val longClickListeners = CopyOnWriteArrayList<OnMapLongClickListener>()
    internal val moveListeners = CopyOnWriteArrayList<OnMoveListener>()

    /** Pivot for zoom and rotate gestures; the stand-in pans only, so it is held, not used. */
    var focalPoint: ScreenCoordinate? = null

    fun addOnMoveListener(listener: OnMoveListener) {
        moveListeners.add(listener)
    }
}

val MapView.gestures: GesturesPlugin
    get() = plugin(GesturesPlugin::class.java) { GesturesPlugin(context) }

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    view.gestures.clickListeners.add(listener)
}

fun MapboxMap.addOnMapLongClickListener(listener: OnMapLongClickListener) {
    view.gestures.longClickListeners.add(listener)
}
