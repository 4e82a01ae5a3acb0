// Stand-in for the Mapbox Maps SDK v10 (style extension), written from its callers in
// proxy/mapbox/ProxyMapBox.kt; not the SDK's code.
package com.mapbox.maps.extension.style

/** A style to load with MapboxMap.loadStyle, built by style(uri) { }. */
class StyleExtension internal constructor(internal val styleUri: String) {

    /** Receiver of the style { } block; the stand-in adds no layers or sources of its own. */
    class Builder internal constructor(internal val styleUri: String) {
        internal fun build(): StyleExtension = StyleExtension(styleUri)
    }
}

fun style(styleUri: String, block: StyleExtension.Builder.() -> Unit): StyleExtension =
    StyleExtension.Builder(styleUri).apply(block).build()
