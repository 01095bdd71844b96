// Stand-in for com.google.android.gms.maps.model.CameraPosition: only the members the app calls (no tilt).
package com.google.android.gms.maps.model

/**
 * Bearing is stored as given, so -90 stays -90, whereas the real class normalizes it to 270.
 */
data class CameraPosition(val target: LatLng, val zoom: Float, val bearing: Float) {

    class Builder internal constructor(private var target: LatLng, private var zoom: Float, private var bearing: Float) {
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, bearing)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(LatLng(0.0, 0.0), 0f, 0f)

        @JvmStatic
        fun builder(camera: CameraPosition) = Builder(camera.target, camera.zoom, camera.bearing)
    }
}
