// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView

/** Attribution setting, held only: the stand-in draws no attribution. */
class AttributionPlugin internal constructor() {
    var enabled = true
}

val MapView.attribution: AttributionPlugin
    get() = plugin(AttributionPlugin::class.java) { AttributionPlugin() }
