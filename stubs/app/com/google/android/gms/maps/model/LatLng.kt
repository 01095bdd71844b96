// Stand-in for com.google.android.gms.maps.model.LatLng: only the members the app calls (a plain value).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
