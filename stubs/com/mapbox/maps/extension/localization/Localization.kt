// Stand-in for the Mapbox Maps SDK v10 (localization extension), written from its callers in
// proxy/mapbox/ProxyMapBox.kt; not the SDK's code.
package com.mapbox.maps.extension.localization

import com.mapbox.maps.Style
import java.util.Locale

/**
 * The plain stand-in map draws no place labels, so nothing can be re-labelled: the style only
 * records the locale its labels would use. layerIds (null means all label layers) has no layers
 * to pick from here.
 */
fun Style.localizeLabels(locale: Locale, layerIds: List<String>? = null) {
    labelLocale = locale
}
