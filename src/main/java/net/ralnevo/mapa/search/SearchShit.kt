package net.ralnevo.mapa.search

import android.content.Context
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.provider.BaseColumns
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.com.Loader
import net.ralnevo.mapa.com.UrlBuilder
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.layers.MapLocations
import net.ralnevo.mapa.search.model.SearchResult
import net.ralnevo.mapa.ui
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.IOException
import java.util.Locale

/**
 * Address search (the device's geocoder), the IS search and the look-ups of addresses by their id.
 */
object SearchShit {

    private const val SUGGESTION = "suggestion"
    private const val MAX_RESULTS = 10

    private lateinit var geocoder: Geocoder
    lateinit var adapter: CursorAdapter
    private var suggestions = listOf<String>()

    fun initSearchShit(ctx: Context) {
        geocoder = Geocoder(ctx, Locale("cs", "CZ"))
        adapter = SimpleCursorAdapter(ctx, android.R.layout.simple_list_item_1, null,
                arrayOf(SUGGESTION), intArrayOf(android.R.id.text1), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)
    }

    // Addresses inside the map's bounds whose name matches the text.
    private fun findAddresses(text: String): List<Address> {
        val bounds = MapLocations.MAP_BOUNDS
        @Suppress("DEPRECATION")
        return geocoder.getFromLocationName(text.trim(), MAX_RESULTS, bounds.southwest.latitude,
                bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude) ?: listOf()
    }

    /**
     * Fills the suggestions with the addresses that match the text; the geocoder runs in the background.
     */
    fun populateAdapter(text: String) {
        bg.launch {
            val found = if (text.isBlank()) listOf() else
                try {
                    findAddresses(text).map { it.getAddressLine(0) }.distinct()
                } catch (e: IOException) {
                    listOf<String>()
                }
            ui.launch {
                val cursor = MatrixCursor(arrayOf(BaseColumns._ID, SUGGESTION))
                found.forEachIndexed { i, s -> cursor.addRow(arrayOf<Any>(i, s)) }
                suggestions = found
                adapter.changeCursor(cursor)
            }
        }
    }

    fun positionToText(position: Int): String = suggestions[position]

    /**
     * The address matching the query that lies closest to the map centre, null when none matches.
     */
    fun findClosestLocation(mapCentre: LatLng, query: String): LatLng? {
        return findAddresses(query)
                .map { LatLng(it.latitude, it.longitude) }
                .minByOrNull { distance(it, mapCentre) }
    }

    private fun distance(a: LatLng, b: LatLng): Double {
        val dLng = (a.longitude - b.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2))
        val dLat = a.latitude - b.latitude
        return dLat * dLat + dLng * dLng
    }

    /**
     * The address at that point, its parts separated by ", ".
     */
    fun findLocationString(location: LatLng): String {
        @Suppress("DEPRECATION")
        val address = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() ?: return ""
        return (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
    }

    /**
     * The nicks of those who receive applicants at a point, from click_zajemci.php.
     */
    fun parseJsonZajemci(json: String): List<String> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("nick") }
    }

    /**
     * Looks the address up by its id; the callback runs on the ui scope, and not at all for an unknown id.
     */
    fun addressIdToLoc(addressId: Int, onfinish: (LatLng) -> Unit) {
        Loader.loadString(UrlBuilder.dbSearchAdress(addressId)) { result ->
            val json = JSONObject(result)
            if (json.has("lat") && json.has("lng"))
                onfinish(LatLng(json.getDouble("lat"), json.getDouble("lng")))
        }
    }

    // An IS page, with the session cookie as Loader sends it.
    private fun loadIS(url: String, query: String? = null): Document {
        val connection = Jsoup.connect(url).cookie("PHPSESSID", Prefs.getSessionId())
        if (query != null) connection.data("hledat", query)
        return connection.get()
    }

    /**
     * Searches the IS for users ("@") or devices ("."); blocking, so it runs in a coroutine.
     */
    fun searchIS(users: Boolean, query: String): List<SearchResult> {
        try {
            val page = loadIS(if (users) UrlBuilder.userSearch() else UrlBuilder.devSearch(), query)
            val table = page.selectFirst("table#vysledky") ?: throw SearchISException("IS nevrátil výsledky")
            return table.select("tr").map { it.select("td") }.filter { it.size >= 4 }.map { cells ->
                val link = cells[3].selectFirst("a")
                SearchResult(cells[0].text(), cells[1].text(), cells[2].text(), cells[3].text(),
                        link?.attr("href")?.trim('/')?.split("/")?.last()?.toIntOrNull() ?: -1)
            }
        } catch (e: SearchISException) {
            throw e
        } catch (e: Exception) {
            throw SearchISException(e.message ?: e.toString())
        }
    }

    /**
     * The id of the address at the link's other end, -1 when there is none.
     */
    fun findSecondAdressInLink(linkId: Int, placeId: Int): Int {
        val page = try {
            loadIS(UrlBuilder.linkUrl(linkId))
        } catch (e: IOException) {
            return -1
        }
        return page.select("table#spoj a[href]")
                .mapNotNull { it.attr("href").trim('/').split("/").last().toIntOrNull() }
                .firstOrNull { it != placeId } ?: -1
    }
}
