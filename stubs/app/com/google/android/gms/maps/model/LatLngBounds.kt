// Stand-in for com.google.android.gms.maps.model.LatLngBounds: only the members the app calls (no bounds across
// the 180th meridian).
package com.google.android.gms.maps.model

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    fun contains(point: LatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude &&
            point.longitude in southwest.longitude..northeast.longitude
}
