/*
 * Robolectric tests of the place details bottom sheet. Each test signs in, launches the map and
 * taps an address. It then selects a sheet tab, reads list rows and the dialogs their clicks open,
 * and checks the clipboard, toasts, camera, padding and the data address of each started activity.
 * Rows are read by asking the list's adapter for a freshly built view, so they show the adapter's
 * current data rather than what is drawn. Texts are gathered by a depth-first walk of the view
 * tree, so the expected lists follow layout order.
 */
package net.ralnevo.mapa

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_COLLAPSED
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_EXPANDED
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior.STATE_HIDDEN
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.material.tabs.TabLayout
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.layers.model.Layers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class DetailsJobsTest : AppTest() {

    /**
     * Pre-order walk: the view itself, then each child's subtree in index order; a view that is
     * not a ViewGroup gives just itself. A group holding A (with child C) and then B gives [group,
     * A, C, B].
     */
    private fun View.all(): List<View> =
            listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

    /**
     * Keeps TextViews with empty text, which is where the "" entries in the info table's expected
     * list come from.
     */
    private fun texts(v: View) = v.all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Throws NoSuchElementException when no TextView's text matches exactly.
     */
    private fun View.find(text: String) = all().filterIsInstance<TextView>().first { it.text.toString() == text }

    /**
     * The fragment is a lambda so it is read again on every poll and for the result, and always
     * refers to whichever fragment the adapter holds at that moment.
     */
    private fun tab(title: String, fragment: () -> Fragment): ListView {
        val tabs = activity.findViewById<TabLayout>(R.id.bottom_sheet_tabs)!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
        waitFor("the $title page") { fragment().view != null }
        return fragment().requireView().all().filterIsInstance<ListView>().first()
    }

    /**
     * Passing null as convertView makes the adapter inflate a new row, so the texts come from its
     * data as it is now.
     */
    private fun ListView.row(pos: Int) = texts(adapter.getView(pos, null, this))

    private fun ListView.click(pos: Int): AlertDialog {
        // The item id passed is 0. If the click opens no dialog, this returns whatever dialog was
        // latest before it, or null.
        performItemClick(adapter.getView(pos, null, this), pos, 0)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Calls the listener directly and returns its result, true when the long press was consumed.
     */
    private fun ListView.longClick(pos: Int) = onItemLongClickListener.onItemLongClick(this, adapter.getView(pos, null, this), pos, 0)

    /**
     * Blank texts are dropped here, unlike in texts(v), so dialog lists have no "" entries; button
     * labels such as ZAVŘÍT and IS come after the content.
     */
    private val AlertDialog.texts get() = texts(window!!.decorView).filter { it.isNotBlank() }

    /** Presses the dialog's button and gives the address of the page it opened. */
    private fun AlertDialog.press(which: Int): String {
        // Idling lets anything the click posted to the main looper run before the started activity
        // is read. nextStartedActivity removes the intent it returns, and the !! fails if nothing
        // was started.
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity.dataString!!
    }

    /**
     * The first clip item's text; the clipboard keeps its last value until something else is
     * copied.
     */
    private val clip get() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private val sheetToolbar get() = activity.findViewById<Toolbar>(R.id.bottom_sheet_toolbar)!!

    /**
     * Polls the behaviour's state with waitFor's default 8 s timeout.
     */
    private fun sheet(state: Int) = waitFor("sheet state $state") { activity.bottomBehavior.state == state }

    /**
     * Truncates toward zero. At the xhdpi qualifier AppTest sets (density 2), dp(360) is 720 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    // the camera target is shown at the centre of the part of the map the padding leaves
    private fun bottomPadding() = mapView.height - 2 * activity.mMap.projection.toScreenLocation(activity.mMap.cameraPosition.target).y

    /**
     * Screen y of the marker, in px; throws when no marker is shown.
     */
    private fun markerY() = activity.mMap.projection.toScreenLocation(activity.marker!!.position).y

    @Test
    fun infoTableShowsThePlaceCopiesValuesAndOpensIS() {
        signIn()
        launch()
        showPlace(1201)
        val info = activity.adapter.infoFragment.requireView()
        // Labels and their values alternate. The "" pairs are TextViews with empty text.
        assertEquals(listOf("ID", "1201", "Adresa", "Americká 42, 301 00 Plzeň", "IZ (kabel)", "Ano",
                "Poznámka", "Střecha přístupná z půdy, klíč u správce.", "", "", "GPS", "49.7431 N, 13.3784 E",
                "Nadm. výška", "312 m", "Důležitost", "4.5", "Drahota", "3", "Průtok", "120", "Majetek", "18500.5",
                "Nájem", "1500 Kč/rok", "", "", "Více informací / IS"), texts(info))
        // A long press on a value copies it and shows a toast naming the copied text.
        assertTrue(info.find("1201").performLongClick())
        assertEquals("1201", clip)
        assertEquals("'1201' bylo zkopírováno do schránky", ShadowToast.getTextOfLatestToast())
        info.find("Více informací / IS").performClick()
        assertEquals("https://is.network.example/adresy/1201/", shadowOf(activity).nextStartedActivity.dataString)

        // a blank value copies nothing
        showPlace(1203)
        // showPlace's condition may still hold from the previous place, so this waits until the
        // info view actually lists the new id.
        waitFor("the new info") { activity.adapter.infoFragment.view?.let { texts(it).contains("1203") } == true }
        // The TextView straight after the "Nájem" label holds the rent value, which is empty for
        // this place.
        val rent = activity.adapter.infoFragment.requireView().all().filterIsInstance<TextView>().let { it[it.indexOfFirst { v -> v.text == "Nájem" } + 1] }
        assertEquals("", rent.text.toString())
        // The long press is still consumed, but the clipboard keeps the earlier "1201" and the
        // toast count stays at the one from the first copy.
        assertTrue(rent.performLongClick())
        assertEquals("1201", clip)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun usersListOpensAUserAndLongPressSwitchesColumns() {
        signIn()
        launch()
        showPlace(1201)
        val list = tab("UŽIVATELÉ") { activity.adapter.userFragment }
        // The first column holds the user's id with a "#" prefix.
        assertEquals(listOf("#5012", "", "3|12", "novakj", "Jan Novák"), list.row(0))
        // After a long press the row has four texts: the first column shows a nick instead of the
        // id, and the blank text is gone.
        assertTrue(list.longClick(0))
        assertEquals(listOf("kratochvil", "3|12", "novakj", "Jan Novák"), list.row(0))
        // A second long press switches the column back.
        list.longClick(0)
        assertEquals("#5012", list.row(0)[0])
        val d = list.click(0)
        assertEquals(listOf("ID", "5012", "Nick", "novakj", "Jméno", "Jan Novák", "Adresa", "Americká 42", "Patro", "3",
                "Byt", "12", "Funkce", "domácnost", "Správce", "kratochvil", "ZAVŘÍT", "IS"), d.texts)
        assertEquals("https://is.provider.example/uzivatele/5012/", d.press(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun devicesArePingedWhileTheirTabIsShown() {
        signIn()
        launch()
        showPlace(1201)
        val list = tab("POČÍTAČE") { activity.adapter.pcFragment }
        // The third device answers no ping and shows "NE"; waiting for it means all three results
        // are in.
        waitFor("ping results") { list.row(2).last() == "NE" }
        assertEquals(listOf("1.80ms", "4.25ms", "NE"), (0..2).map { list.row(it).last() })
        // pinged again 2 s later
        activity.adapter.pcFragment.deviceView!!.deviceAdapter.list[0].ping = -1f
        waitFor("the next ping") { list.row(0).last() == "1.80ms" }
        val d = list.click(1)
        assertEquals(listOf("ID", "9102", "IP", "192.0.2.17", "DNS", "novakj-pc.net.example", "Typ", "PC", "Uživatel", "novakj",
                "Naposledy v PF", "14.5.2024 8:12:55", "Neznámá MAC ", "1.2.2024 7:30:00", "ZAVŘÍT", "IS"), d.texts)
        assertEquals("https://is.isp.example/zarizeni/9102/", d.press(AlertDialog.BUTTON_POSITIVE))
        // another place with the tab still selected: its own devices are pinged, the old view's loop ends
        val old = activity.adapter.pcFragment.deviceView!!
        showPlace(1204)
        val next = tab("POČÍTAČE") { activity.adapter.pcFragment }
        waitFor("the new place's pings") { next.row(0).last() == "2.40ms" && next.row(1).last() == "0.90ms" }
        // Either the same device view is reused for the new place, or the old view's ping
        // coroutine is no longer active.
        assertTrue(old === activity.adapter.pcFragment.deviceView || old.pingCoroutine?.isActive != true)
        tab("SPOJE") { activity.adapter.linkFragment }
        settle()
        // After the tab is left and settle has run the main looper for 600 ms, the rows show "-"
        // instead of ping times.
        assertEquals(listOf("-", "-"), (0..1).map { next.row(it).last() })
    }

    @Test
    fun linksOpenALinkAndLongPressGoesToItsOtherEnd() {
        signIn()
        launch()
        showPlace(1201)
        val list = tab("SPOJE") { activity.adapter.linkFragment }
        assertEquals(listOf("2660m", "WiFi 5G", "Pát.", "Karlovarská 67, Plzeň"), list.row(0))
        val d = list.click(0)
        assertEquals(listOf("ID", "301", "Z", "Americká 42, 301 00 Plzeň", "Do", "Karlovarská 67, Plzeň", "Délka", "2660m",
                "Technologie", "WiFi 5,8GHz", "Páteř", "Ano", "ZAVŘÍT", "IS"), d.texts)
        assertEquals("https://is.isp.example/spoje/301/", d.press(AlertDialog.BUTTON_POSITIVE))
        assertTrue(list.longClick(0))
        // A long press on a link moves the marker to the address at the link's other end and loads
        // it as the shown place.
        waitFor("the other end") { activity.marker?.position == address(1204) && activity.loadingState == 2 }
        assertEquals("Karlovarská 67, 323 00 Plzeň", sheetToolbar.title)
        assertEquals(16f, activity.mMap.cameraPosition.zoom)
        // The old marker is replaced rather than added to.
        assertEquals(1, activity.mMap.markers.size)
    }

    @Test
    fun assetsListOpensAnAssetInIS() {
        signIn()
        launch()
        showPlace(1201)
        val d = tab("MAJETEK") { activity.adapter.assetFragment }.click(0)
        assertEquals(listOf("ID", "12/3-4", "Název", "Anténa 5 GHz na stožáru", "Stav", "Volný", "Uživatel", "kratochvil",
                "ZAVŘÍT", "IS"), d.texts)
        // The asset id's "/" becomes "-" in the address of the page that opens.
        assertEquals("https://is.provider.example/majetek/12-3-4/", d.press(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun applicantsListOpensTheWebAndDialsThePhone() {
        signIn()
        // Runs after signIn, which is where Prefs.initPrefs is called, and before launch, so the
        // layer is stored before the activity starts.
        Prefs.setLayers(Layers().apply { layers[Layers.INDEX.zajemciVsichni.ordinal] = true })
        launch()
        showPlace(1201)
        val d = tab("ZÁJEMCI") { activity.adapter.applicantFragment }.click(0)
        assertEquals(listOf("Nick", "dvorakp", "Jméno", "Petr Dvořák", "Adresa", "Americká 44, Plzeň", "Stáří", "12d",
                "Telefon", "+420 600 000 101", "Přebráno", "kratochvil", "ZAVŘÍT", "WEB"), d.texts)
        assertTrue(d.window!!.decorView.find("+420 600 000 101").performLongClick())
        // The dial intent is taken off the queue here; press then reads the next started activity.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+420 600 000 101", dial.dataString)
        assertEquals("https://web.provider.example/zajemci.do?f_nick=dvorakp", d.press(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun toolbarCentresOnTheMarkerTogglesTheSheetAndMovesAHiddenMarker() {
        signIn()
        launch()
        showPlace(1201)
        sheet(STATE_EXPANDED)
        // If the target sits at y on a map H px tall, the padding leaves 0..H−p visible with its
        // centre at y, so p = H − 2y. With H = 1280 and y = 280, p = 720 = dp(360).
        assertEquals(dp(360), bottomPadding())
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(address(1204)))
        // Long-clicking the toolbar moves the camera back onto the marker at zoom 16.
        assertTrue(sheetToolbar.performLongClick())
        waitFor("camera on the marker") { activity.mMap.cameraPosition.target == address(1201) }
        assertEquals(16f, activity.mMap.cameraPosition.zoom)

        sheetToolbar.performClick()
        sheet(STATE_COLLAPSED)
        assertEquals(dp(104), bottomPadding())
        // the map panned so that the marker is above the bar but where the full sheet will cover it
        val p = activity.mMap.projection
        val centre = p.toScreenLocation(activity.mMap.cameraPosition.target)
        // Moving the camera target down by shift px moves the map's content up by the same amount.
        // The marker then lands dp(200) above the bottom: clear of the collapsed sheet's dp(104),
        // but under the expanded sheet's dp(360).
        val shift = markerY() - (mapView.height - dp(200))
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(p.fromScreenLocation(Point(centre.x, centre.y + shift))))
        sheetToolbar.performClick()
        sheet(STATE_EXPANDED)
        // Expanding the sheet would cover the marker, so the map is moved; the next check allows 2
        // px of rounding.
        assertEquals(dp(360), bottomPadding())
        // moveIfMarkerHidden: 30 dp above the sheet
        assertEquals((mapView.height - dp(360) - dp(30)).toFloat(), markerY().toFloat(), 2f)
    }

    @Test
    fun backCollapsesThenHidesAndAHideByTheUserClearsTheResult() {
        signIn()
        launch()
        showPlace(1201)
        sheet(STATE_EXPANDED)
        // From the expanded state, back only collapses the sheet and the place stays shown.
        activity.onBackPressed()
        sheet(STATE_COLLAPSED)
        // a new tap hides the sheet itself: the result stays and keeps its size
        showPlace(1202)
        sheet(STATE_COLLAPSED)
        assertEquals(address(1202), activity.marker!!.position)
        activity.onBackPressed()
        sheet(STATE_HIDDEN)
        // A hide by the user clears the marker and resets loadingState to 0.
        waitFor("the result cleared") { activity.loadingState == 0 && activity.marker == null }
        assertTrue(activity.mMap.markers.isEmpty())
        assertEquals(0, bottomPadding())
        // the next result opens in full again
        showPlace(1203)
        // After a clear, a new place opens the sheet expanded again.
        sheet(STATE_EXPANDED)
    }
}
