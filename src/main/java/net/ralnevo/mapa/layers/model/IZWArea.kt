/*
 * Plain holder for one area's id, idSpravce, coordinate list and state string.
 */
package net.ralnevo.mapa.layers.model

import com.google.android.gms.maps.model.LatLng

class IZWArea(val id:Int, val idSpravce:Int, val coords:List<LatLng>, val state:String){

}
