/*
 * Builds a click URL from the tapped location and the activity's layers, loads it as text, and
 * passes the result to placeChanged.
 */
package net.ralnevo.mapa

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import net.ralnevo.mapa.com.Loader
import net.ralnevo.mapa.com.UrlBuilder

internal class MapClickTask(private val activity: MapActivity, private val location: LatLng) {

    fun run() {
        val url = UrlBuilder.click(location, activity.layers)
        Log.d("url", url)
        Loader.loadString(url) { resultText -> activity.placeChanged(resultText) }
    }
}
