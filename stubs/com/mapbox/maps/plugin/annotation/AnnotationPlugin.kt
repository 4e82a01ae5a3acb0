// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.annotation

import android.graphics.Canvas
import com.mapbox.maps.MapView

/** The annotation managers of one MapView, drawn by it in the order they were created. */
class AnnotationPlugin internal constructor() {
    internal val managers = ArrayList<AnnotationManager<*, *>>()

    internal fun draw(canvas: Canvas) {
        managers.forEach { it.draw(canvas) }
    }
}

val MapView.annotations: AnnotationPlugin
    get() = plugin(AnnotationPlugin::class.java) { AnnotationPlugin() }
