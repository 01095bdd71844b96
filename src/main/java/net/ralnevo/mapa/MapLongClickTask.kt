/*
 * On a long press, looks up a location description for the point, then loads data for the same
 * point and shows both in one long toast.
 */
package net.ralnevo.mapa

import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import net.ralnevo.mapa.com.Loader
import net.ralnevo.mapa.com.UrlBuilder
import net.ralnevo.mapa.search.SearchShit

internal class MapLongClickTask(private val activity: MapActivity, private val location: LatLng) {

    fun run() {
        // This is computed before the request so the callback can use it. Its comma-space
        // separators become line breaks in the toast.
        val found = SearchShit.findLocationString(location)
        val zcUrl = UrlBuilder.zajemciClick(location)
        Loader.loadString(zcUrl) { resultText ->
            val toast = Toast.makeText(activity,
                    "Na tomoto bodě je:\n" + found.replace(", ", "\n") +
                            "\n--------------\n" + "Zájemce zde dostávají:\n" +
                            SearchShit.parseJsonZajemci(resultText).joinToString(", "),
                    Toast.LENGTH_LONG)
            toast.show()
        }
    }
}
