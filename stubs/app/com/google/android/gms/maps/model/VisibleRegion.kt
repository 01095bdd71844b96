// Stand-in for com.google.android.gms.maps.model.VisibleRegion: the four corners of the map's visible area and the
// smallest bounds holding them.
package com.google.android.gms.maps.model

class VisibleRegion(
    val nearLeft: LatLng,
    val nearRight: LatLng,
    val farLeft: LatLng,
    val farRight: LatLng,
    val latLngBounds: LatLngBounds
)
