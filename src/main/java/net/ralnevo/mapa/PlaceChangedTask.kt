/*
 * Turns a server response string into a Place and shows it on the map screen. The raw string is
 * saved first. A parse failure shows a toast and sets loadingState to 0. On success it fills the
 * adapter, titles the bottom-sheet toolbar, adds a marker, toggles the hint and sets loadingState
 * to 2.
 */
package net.ralnevo.mapa

import android.util.Log
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.launch
import net.ralnevo.mapa.details.model.Place

public class PlaceChangedTask(
    val activity: MapActivity,
    val placeString: String) {
        fun run() {
            // The raw string is stored before parsing, so it is kept even when parsing fails.
            activity.backupString = placeString
            var place: Place? = null
            try {
                place = Place.parse(placeString)
            } catch (e: Exception) {
                ui.launch {
                    Toast.makeText(
                        activity,
                        "Server vrátil odpověď v jiném formátu než měla být. " +
                            "Při parsování došlo k chybě: ${e.message}", Toast.LENGTH_SHORT).show()
                    Log.d("", "Tonda je buzerant.")
                }
            }
            if (place == null) { // Parsing failed
                activity.loadingState = 0
            } else { // Place parsed from server response nicely
                // Run on UI thread
                ui.launch {
                    // The !! is needed because place is a var captured by the lambda, so Kotlin
                    // cannot smart-cast it.
                    activity.adapter.setPlace(place!!)
                    val toolbar = activity.findViewById<Toolbar?>(R.id.bottom_sheet_toolbar)
                    // An empty address falls back to the fixed label.
                    toolbar?.title = if (place.adresa.isNotEmpty()) {
                        place.adresa
                    } else {
                        "Adresa mimo DB"
                    }

                    // Setup marker
                    val placePos = LatLng(place.lat, place.long)
                    // This overwrites the activity's marker field, and no earlier marker is
                    // removed here.
                    activity.marker =  activity.mMap.addMarker(MarkerOptions()
                        .position(placePos)
                        .icon(BitmapDescriptorFactory.defaultMarker(20.0f)))
                    // The hint is switched off and then on again, in this order.
                    activity.adapter.pcFragment.hintShowed(false)
                    activity.adapter.pcFragment.hintShowed(true)

                }
                // This is set right after the UI work is launched.
                activity.loadingState = 2
            }

    }
}
