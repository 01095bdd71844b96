/*
 * Resolves the first result's address id to coordinates, then animates the camera there over 800
 * ms and triggers a map click.
 */
package net.ralnevo.mapa

import net.ralnevo.mapa.search.SearchShit
import net.ralnevo.mapa.search.model.SearchResult

internal class SearchResultTask(private val submit: SubmitHandler, private val results: List<SearchResult>) {

    fun run() {

        // The results list must not be empty, because first() throws on an empty list.
        SearchShit.addressIdToLoc(results.first().address_id) { resultLatLng ->
            submit.searchMenu.activity.mMap.animateCamera(submit.searchMenu.activity.zoomIfNecessary(resultLatLng), 800, null)
            submit.searchMenu.activity.mapClick(resultLatLng)
        }
    }
}
