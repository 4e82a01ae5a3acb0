// Stand-in for the Mapbox Maps SDK v10 (layer properties), written from its callers in
// proxy/mapbox/ProxyMapBox.kt; not the SDK's code.
package com.mapbox.maps.extension.style.layers.properties.generated

import android.graphics.Paint

/** How line segments meet; drawn with the matching Paint join. */
enum class LineJoin(internal val paintJoin: Paint.Join) {
    ROUND(Paint.Join.ROUND)
}
