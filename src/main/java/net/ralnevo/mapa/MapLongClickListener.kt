/*
 * Adapts a Kotlin function that takes the pressed LatLng to the map's long-press listener
 * interface.
 */
package net.ralnevo.mapa

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class MapLongClickListener(val function: (loc: LatLng)->Unit): GoogleMap.OnMapLongClickListener{
    override fun onMapLongClick(latLng: LatLng) {
        function(latLng)
    }

}
