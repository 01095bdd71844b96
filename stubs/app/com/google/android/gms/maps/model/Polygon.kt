// Stand-in for com.google.android.gms.maps.model.PolygonOptions and Polygon: only the members the app calls (the
// stroke is kept but not drawn).
package com.google.android.gms.maps.model

import android.view.View

class PolygonOptions {
    internal val points = mutableListOf<LatLng>()
    internal var strokeWidth = 10f
    internal var fillColor = 0

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }

    fun strokeWidth(width: Float) = apply { strokeWidth = width }

    fun fillColor(color: Int) = apply { fillColor = color }
}

/** Made by GoogleMap.addPolygon; [remove] takes it off that map. */
class Polygon internal constructor(
    options: PolygonOptions,
    private val onMap: MutableList<Polygon>,
    private val mapView: View
) {
    val points: List<LatLng> = options.points.toList()
    val fillColor: Int = options.fillColor

    fun remove() {
        onMap.remove(this)
        mapView.invalidate()
    }
}
