// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor and BitmapDescriptorFactory: an image for a
// ground overlay, or a default marker (drawn as a plain red dot whatever the hue).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap?)

object BitmapDescriptorFactory {

    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun defaultMarker(hue: Float) = BitmapDescriptor(null)
}
