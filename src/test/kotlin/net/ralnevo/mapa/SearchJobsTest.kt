/*
 * Robolectric tests of the map activity's search paths, run with the AppTest helpers and its test
 * server. Queries are typed into the action bar's SearchView. Plain text is looked up as an
 * address, with suggestions in SearchShit.adapter. The @ and IP queries here go to the IS search,
 * which shows the place at once for one hit and a list dialog for several. Each successful path
 * ends in waitForPlace, which checks both the shown marker and where the camera went. The
 * long-press toast, an opening link and SearchShit's helpers are tested too.
 */
package net.ralnevo.mapa

import android.app.AlertDialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.android.gms.maps.CameraUpdateFactory
import net.ralnevo.mapa.search.SearchISException
import net.ralnevo.mapa.search.SearchShit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SearchJobsTest : AppTest() {

    /**
     * The search item is expanded first so its SearchView is on screen; submit = false only types
     * the text, which is how suggestions are asked for.
     */
    private fun search(text: String, submit: Boolean = true) {
        activity.menuItemSearch.expandActionView()
        activity.searchView.setQuery(text, submit)
    }

    /**
     * Waits until place id is shown, then checks that the camera moved to it.
     */
    private fun waitForPlace(id: Int) {
        waitFor("place $id") { activity.loadingState == 2 && activity.marker?.position == address(id) }
        // the camera went there at zoom 16; the sheet then moves it down a little
        val camera = activity.mMap.cameraPosition
        assertEquals(16f, camera.zoom)
        assertEquals(address(id).latitude, camera.target.latitude, 0.003)
        // Only the latitude gets slack (0.003) because the sheet shifts the camera north–south;
        // the longitude must match.
        assertEquals(address(id).longitude, camera.target.longitude, 1e-9)
    }

    private fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.showedToast(text) }

    private fun waitForDialog(): AlertDialog {
        // ShadowAlertDialog keeps the latest dialog; the wait ends once that dialog is on screen.
        waitFor("the results") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Collects the text of every TextView in the tree, depth first in child order, so a list row
     * reads as a list of strings.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> listOf()
    }

    /**
     * Gives the first ListView found depth first, or null when the tree has none.
     */
    private fun View.listView(): ListView? = this as? ListView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).listView() } }

    @Test
    fun longPressTellsTheAddressAndWhoGetsApplicants() {
        signIn()
        launch()
        // A 1000 ms hold is a long press. It shows, in a toast, the address and the users who get
        // applicants there, and it selects no place.
        touch(address(1201), holdMs = 1000)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Na tomoto") == true }
        assertEquals("Na tomoto bodě je:\nAmerická 42\n301 00 Plzeň\n--------------\nZájemce zde dostávají:\nkratochvil",
                ShadowToast.getTextOfLatestToast())
        assertNull(activity.marker)
    }

    @Test
    fun addressSearchSuggestsAndShowsTheClosestMatch() {
        signIn()
        launch()
        search("plzen", submit = false)
        // There are six suggestions for plzen, and the row at position 3 holds its address text in
        // column 1.
        waitFor("suggestions") { SearchShit.adapter.count == 6 }
        assertEquals("Karlovarská 67", (SearchShit.adapter.getItem(3) as Cursor).getString(1))
        // The click listener is called directly for row 3; it puts the address into the query with
        // a trailing space and does not submit it.
        activity.searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)!!
                .onItemClickListener.onItemClick(null, null, 3, 3L)
        assertEquals("Karlovarská 67 ", activity.searchView.query.toString())
        activity.searchView.setQuery(activity.searchView.query, true)
        waitForPlace(1204)
        // every address matches "plzen": the one nearest the map centre wins
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(address(1205)))
        search("plzen")
        waitForPlace(1205)
        // An address that does not exist ends in a toast that names it.
        search("Neexistující 1")
        waitForToast("Adresa Neexistující 1 nenalezena!!!")
    }

    @Test
    fun isSearchShowsOneResultOrLetsThePickFromSeveral() {
        signIn()
        launch()
        // One hit for this nick shows the place straight away, without a dialog.
        search("@horakova")
        waitForPlace(1204)
        // Three hits for the IP part open a list dialog; row 2 shows IP, host name and address.
        search(".198.51.100")
        val dialog = waitForDialog()
        val list = dialog.window!!.decorView.listView()!!
        assertEquals(3, list.adapter.count)
        assertEquals(listOf("198.51.100.77", "kucera-ap.net.example", "Lobezská 15"), list.adapter.getView(2, null, list).texts())
        // The neutral button swaps the second column to the nick and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("198.51.100.77", "kucera", "Lobezská 15"), list.adapter.getView(2, null, list).texts())
        // Picking row 2 shows its place, 1205.
        list.performItemClick(null, 2, 0L)
        waitForPlace(1205)
    }

    @Test
    fun isSearchGivesTheQueryBackOnNothingOrBackAndFailsWithAToast() {
        signIn()
        launch()
        // With no hit the toast says so, and the search stays open with the query kept.
        search("@nikdo")
        waitForToast("Nenalezeno")
        assertTrue(activity.menuItemSearch.isActionViewExpanded)
        assertEquals("@nikdo", activity.searchView.query.toString())
        search("@cern")
        val dialog = waitForDialog()
        // Cancelling the result dialog also gives the query back.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the query back") { activity.menuItemSearch.isActionViewExpanded && activity.searchView.query.toString() == "@cern" }
        // the IS answers an expired session with its login page
        server.expireSessions()
        search("@cern")
        // The login page is taken as a failed search, which ends in the retry toast.
        waitForToast("Chyba v hledání. Zkus to znovu.")
    }

    @Test
    fun linkWithAddressIdShowsThatPlace() {
        signIn()
        // A view link with id_adresa opens the activity straight on address 1204.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://is.isp.example/googlemapa/?id_adresa=1204")))
        waitForPlace(1204)
    }

    @Test
    fun applicantsAnswerParsesAndIsSearchFailureThrows() {
        signIn()
        // parseJsonZajemci returns the nick of each object in array order; an empty array gives an
        // empty list.
        assertEquals(listOf("horakova", "kratochvil"),
                SearchShit.parseJsonZajemci("""[{"nick":"horakova"},{"nick":"kratochvil"}]"""))
        assertEquals(listOf<String>(), SearchShit.parseJsonZajemci("[]"))
        server.stop()
        // With the server stopped, searchIS throws SearchISException instead of returning.
        assertThrows(SearchISException::class.java) { SearchShit.searchIS(true, "novak") }
    }
}
