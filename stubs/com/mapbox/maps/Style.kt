// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps

import android.graphics.Color
import java.util.Locale

/**
 * A loaded style. The stand-in has no tiles, so a style only gives the map its plain background:
 * dark for imagery ("satellite") styles, light for the others.
 */
class Style internal constructor(internal val styleUri: String) {
    internal val backgroundColor: Int =
        if (styleUri.contains("satellite")) Color.rgb(46, 56, 44) else Color.rgb(240, 237, 229)

    /** Language that place labels would use; set by localizeLabels. */
    internal var labelLocale: Locale? = null

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
