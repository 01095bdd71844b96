// Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions and GroundOverlay: only the members the app
// calls; bounds and bitmap are readable so that tests can see what the map shows.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import android.view.View

class GroundOverlayOptions {
    internal var image: BitmapDescriptor? = null
    internal var bounds: LatLngBounds? = null

    fun image(image: BitmapDescriptor) = apply { this.image = image }

    fun positionFromBounds(bounds: LatLngBounds) = apply { this.bounds = bounds }
}

/** Made by GoogleMap.addGroundOverlay; [remove] takes it off that map. */
class GroundOverlay internal constructor(
    options: GroundOverlayOptions,
    private val onMap: MutableList<GroundOverlay>,
    private val mapView: View
) {
    val bounds: LatLngBounds = requireNotNull(options.bounds) { "no bounds" }
    val bitmap: Bitmap = requireNotNull(options.image?.bitmap) { "no image" }

    fun remove() {
        onMap.remove(this)
        mapView.invalidate()
    }
}
