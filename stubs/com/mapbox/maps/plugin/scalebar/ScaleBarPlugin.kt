// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.scalebar

import android.graphics.Color
import android.view.Gravity
import com.mapbox.maps.MapView

/** Scale bar settings, held only: the stand-in draws no scale bar. */
class ScaleBarPlugin internal constructor() {
    var enabled = true
    var position = Gravity.TOP or Gravity.START
    var primaryColor = Color.BLACK
    var textColor = Color.BLACK
    var textSize = 8f
    var showTextBorder = true
}

val MapView.scalebar: ScaleBarPlugin
    get() = plugin(ScaleBarPlugin::class.java) { ScaleBarPlugin() }
