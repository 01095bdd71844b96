/*
 * Keeps one shared set of map areas. parse turns JSON text into IZWArea objects and prebuilt
 * polygon styles, and addPolygons draws those styles on a GoogleMap. removePolygons deletes every
 * drawn polygon. Calling addPolygons before parse draws nothing, and calling it twice draws
 * duplicates, which are all tracked for removal.
 */
package net.ralnevo.mapa.layers

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import net.ralnevo.mapa.layers.model.IZWArea
import org.json.JSONObject

object IZWManager {

    private var izwlist = listOf<IZWArea>()
    private var polygonList = listOf<PolygonOptions>()
    var initialized = false
    private val mapPolygons = mutableListOf<Polygon>()

    fun parse(text: String) {
        val list = mutableListOf<IZWArea>()
        // The text is a bare JSON array, so it is wrapped in an object to be read; malformed text
        // throws.
        val jarr = JSONObject("{\"arr\":$text}").getJSONArray("arr")
        for (i in 0 until jarr.length()){
            val jitem = jarr.getJSONObject(i)
            val id = jitem.getInt("id")
            val id_spravce = jitem.getInt("id_spravce")
            val coord = jitem.getString("coordinates")
            // points are separated by "," and each point is "lng_lat"
            val coords = coord.split(",").map {
                val crds = it.split("_")
                // Each point is longitude first, so "13.3_49.7" becomes LatLng(49.7, 13.3).
                LatLng(crds[1].toDouble(), crds[0].toDouble())
            }.toList()
            val state = jitem.getString("state")
            list.add(IZWArea(id, id_spravce, coords, state))
        }
        izwlist = list
        // The options are kept so the areas can be drawn again after removal without parsing
        // again.
        polygonList = izwlist.map {
            PolygonOptions()
                .addAll(it.coords)
                .strokeWidth(0f)
                .fillColor(Color.parseColor("#3A00FF00"))
        }
        initialized = true
    }

    fun addPolygons(mMap: GoogleMap){
        polygonList.forEach {
            val poly = mMap.addPolygon(it)
            mapPolygons.add(poly)
        }
    }

    fun removePolygons(){
        mapPolygons.forEach {
            it.remove()
        }
        // Clearing stops a later call from removing the same polygons twice.
        mapPolygons.clear()

    }
}
