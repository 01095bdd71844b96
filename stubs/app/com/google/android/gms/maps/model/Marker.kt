// Stand-in for com.google.android.gms.maps.model.MarkerOptions and Marker: only the members the app calls.
package com.google.android.gms.maps.model

import android.view.View

class MarkerOptions {
    internal var position: LatLng? = null
    internal var icon: BitmapDescriptor? = null

    fun position(position: LatLng) = apply { this.position = position }

    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

/** Made by GoogleMap.addMarker; [remove] takes it off that map. */
class Marker internal constructor(
    options: MarkerOptions,
    private val onMap: MutableList<Marker>,
    private val mapView: View
) {
    val position: LatLng = requireNotNull(options.position) { "no position" }

    fun remove() {
        onMap.remove(this)
        mapView.invalidate()
    }
}
