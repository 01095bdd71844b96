/*
 * Describes a map view by its layers, zoom, position and corners, and precomputes a box around it
 * that is three times the visible span in each direction. isInsideBoundaries reports whether a
 * later view's farRight and nearLeft corners both still fall inside that box.
 */
package net.ralnevo.mapa.layers.model

import android.graphics.PointF

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion

class OverlaySpec(
    val layers: Layers,
    val zoom: Float,
    val pos: LatLng,
    val ne:LatLng,
    val sw:LatLng,
    val nePixels:PointF,
    val swPixels:PointF) {
    val neBounds: LatLng
    val swBounds: LatLng
    val bounds: LatLngBounds

    /**
     * For example, sw latitude 50.0 and ne latitude 50.2 give a span of 0.2 and bounds from 49.8
     * to 50.4.
     */
    init {
        neBounds = LatLng(
            ne.latitude + (ne.latitude - sw.latitude),
            ne.longitude + (ne.longitude - sw.longitude)
        )
        swBounds = LatLng(
            sw.latitude - (ne.latitude - sw.latitude),
            sw.longitude - (ne.longitude - sw.longitude)
        )
        bounds = LatLngBounds(swBounds, neBounds)
    }

    fun isInsideBoundaries(region: VisibleRegion): Boolean {
        return ( bounds.contains(region.farRight) && bounds.contains(region.nearLeft))
    }
}
