// Stand-in for the Mapbox gestures library, written from its callers in
// proxy/mapbox/ProxyMapBox.kt; not the library's code.
package com.mapbox.android.gestures

import android.content.Context
import android.view.ViewConfiguration

/** Passed to move listeners; MapView starts a move once a drag is longer than moveThreshold. */
class MoveGestureDetector internal constructor(context: Context) {
    /** Pixels a finger must travel before a move begins; starts at the platform touch slop. */
    var moveThreshold: Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
}
