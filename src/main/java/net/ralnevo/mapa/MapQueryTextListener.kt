/*
 * Handles search-bar input for the map. Plain text is looked up as the address closest to the
 * camera's current centre. A leading "." or "@" sends the rest of the query to
 * SearchShit.searchIS, where "@" selects the user search. Zero, one or several results lead to a
 * "not found" toast that reopens the search, a SearchResultTask, or a SearchResultDialog. Each
 * text change refills the suggestion adapter.
 */
package net.ralnevo.mapa

import android.widget.Toast
import androidx.appcompat.widget.SearchView
import kotlinx.coroutines.launch
import net.ralnevo.mapa.search.SearchISException
import net.ralnevo.mapa.search.SearchResultDialog
import net.ralnevo.mapa.search.SearchShit

public class MapQueryTextListener(val activity: MapActivity) : SearchView.OnQueryTextListener {
  override fun onQueryTextSubmit(query: String?): Boolean {
    // Only null or empty input is rejected, so whitespace-only text such as "  " goes on to the
    // address search.
    if (query == null || query.isEmpty()) {
      return false;
    }

    // Check for IS directives
    val trimmedQuery = query.trim()

    // IS hledani pres "." a "@" na zacatku
    if (!trimmedQuery.startsWith(".") && !trimmedQuery.startsWith("@")) {
      // Hledani adresy
      try {
        // Hledam nejblizsi lokaci
        val mapCenterLoc = activity.mMap.getCameraPosition().target
        // The untrimmed query is passed here, so surrounding spaces reach the lookup unchanged.
        val loc = SearchShit.findClosestLocation(mapCenterLoc, query)
        if (loc == null) {
          // Lokace nenalezena
          val toast = Toast.makeText(activity, "Adresa " + query + " nenalezena!!!", Toast.LENGTH_SHORT)
          toast.show()
          return false
        }

        activity.mMap.animateCamera(activity.zoomIfNecessary(loc), 800, null)
        activity.mapClick(loc)
      } catch (e: Exception) {
        val toast = Toast.makeText(activity, "Chyba při hledání adresy, nejsi v režimu letadlo?", Toast.LENGTH_LONG)
        toast.show()
        return false
      }
      activity.collapseSearchIfOpened()
      return true
    }


    val users = trimmedQuery.startsWith("@")
    // This drops the marker character and trims again, for example "@ novak" becomes "novak".
    val exactQueryWDots = trimmedQuery.removeRange(0..0).trim()


    bg.launch {
      try {

        val nodes = SearchShit.searchIS(users, exactQueryWDots) // Must be inside coroutine
        when (nodes.size) {
          0 -> { // IS vrátil prázdný list
            ui.launch {
              val toast = Toast.makeText(activity, "Nenalezeno", Toast.LENGTH_SHORT)
              toast.show()
              activity.menuItemSearch.expandActionView()
              activity.searchView.setQuery(trimmedQuery, false)
            }
          }
          1 -> {
            ui.launch { SearchResultTask(SubmitHandler(this@MapQueryTextListener, trimmedQuery), nodes).run() }
          }
          else -> {
            // The callback receives -1 on cancel, which reopens the search with the same query.
            // Any other value is treated as an address id and resolved to a location.
            SearchResultDialog.showDialog(activity, nodes, users) { action ->
              when (action) {
                -1 -> ui.launch { ExpandSearchTask(SearchQueryRunner(SubmitHandler(this@MapQueryTextListener, trimmedQuery))).run() } // cancel
                else -> { // set center at search result
                  SearchShit.addressIdToLoc(action) {
                    activity.mMap.animateCamera(activity.zoomIfNecessary(it), 800, null)
                    activity.mapClick(it)
                  }
                }
              }
            }
          }
        }
      } catch (e: SearchISException) {
        // Hledani v IS selhalo
        ui.launch {
          val toast = Toast.makeText(activity, "Chyba v hledání. Zkus to znovu.", Toast.LENGTH_LONG)
          toast.show()
        }
      }
    }

    // The search collapses right after the search is launched, before any result arrives, and true
    // is returned whatever the outcome.
    activity.collapseSearchIfOpened()

    return true

  }

  override fun onQueryTextChange(newText: String?) :Boolean{
    if (newText != null) {
      // A null text is skipped but still reported as handled.
      SearchShit.populateAdapter(newText)
    }
    return true
  }

}
