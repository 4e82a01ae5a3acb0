// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.compass

import android.view.Gravity
import com.mapbox.maps.MapView

/** Compass settings, held only: the stand-in draws no compass. */
class CompassPlugin internal constructor() {
    var enabled = true
    var position = Gravity.TOP or Gravity.END
    var fadeWhenFacingNorth = true
    var opacity = 1f
    var visibility = true
}

val MapView.compass: CompassPlugin
    get() = plugin(CompassPlugin::class.java) { CompassPlugin() }
