// Stand-in for the Mapbox Maps SDK v10, written from its callers in proxy/mapbox/ProxyMapBox.kt;
// not the SDK's code.
package com.mapbox.maps

import com.mapbox.geojson.Point

/** A camera change: only the values that were set are applied by MapboxMap.setCamera. */
class CameraOptions private constructor(
    internal val center: Point?,
    internal val zoom: Double?,
    internal val bearing: Double?,
    internal val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?): Builder {
            this.center = center
            return this
        }

        fun zoom(zoom: Double?): Builder {
            this.zoom = zoom
            return this
        }

        fun bearing(bearing: Double?): Builder {
            this.bearing = bearing
            return this
        }

        fun pitch(pitch: Double?): Builder {
            this.pitch = pitch
            return this
        }

        fun build(): CameraOptions = CameraOptions(center, zoom, bearing, pitch)
    }
}

/** The camera MapboxMap holds now. */
class CameraState internal constructor(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)
