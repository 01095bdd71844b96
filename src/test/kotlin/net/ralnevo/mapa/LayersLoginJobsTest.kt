/*
 * Robolectric tests of the layers dialog, the login dialog and session renewal. Dialogs are caught
 * by comparing Robolectric's latest AlertDialog before and after an action. Layer rows are rebuilt
 * from the list adapter on every read, so ticks and exclusions show up at once. Layer choices are
 * compared as Layers objects built from INDEX values. Some tests repoint the "mapa.base" system
 * property or count Loader log lines to check how the app loads data and renews a session.
 */
package net.ralnevo.mapa

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import mapa.stubs.StandInData
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.layers.IZWManager
import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.layers.model.Layers.INDEX
import net.ralnevo.mapa.user.AccountManager
import net.ralnevo.mapa.user.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class LayersLoginJobsTest : AppTest() {

    /**
     * Same pre-order walk of a view and all of its descendants as in the details tests.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private val AlertDialog.views get() = window!!.decorView.all()
    /**
     * Clicks the first Button with exactly that label; throws if there is none.
     */
    private fun AlertDialog.click(text: String) = views.filterIsInstance<Button>().first { it.text == text }.performClick()
    private fun AlertDialog.has(text: String) = views.filterIsInstance<TextView>().any { it.text.toString() == text }

    /**
     * The latest dialog is recorded first and compared by identity. An old dialog, even one still
     * showing, is therefore not taken for the new one. Fails after waitFor's 8 s timeout if no
     * other dialog appears.
     */
    private fun dialogAfter(act: () -> Unit): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        act()
        waitFor("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Clicks the options menu item with that id through Robolectric and returns the dialog it
     * opens.
     */
    private fun menu(id: Int) = dialogAfter { shadowOf(activity).clickMenuItem(id) }

    /**
     * A lazy sequence, so every call to boxes() or ticked() inflates the rows again and reads the
     * adapter's current state.
     */
    private fun AlertDialog.rows(): Sequence<List<View>> {
        val list = views.filterIsInstance<ListView>().first()
        return (0 until list.adapter.count).asSequence().map { list.adapter.getView(it, null, list).all() }
    }

    /**
     * single() throws unless each row holds exactly one CheckBox.
     */
    private fun AlertDialog.boxes() = rows().map { it.filterIsInstance<CheckBox>().single() }
    /**
     * Each click toggles one box, in the order given, and the boxes are found by their names in
     * Layers.NAMES.
     */
    private fun AlertDialog.tick(vararg i: INDEX) = i.forEach { l -> boxes().first { it.text == Layers.NAMES[l.ordinal] }.performClick() }
    private fun AlertDialog.ticked() = boxes().filter { it.isChecked }.map { it.text.toString() }.toList()
    /**
     * Starts from Layers() and sets only the given indices.
     */
    private fun on(vararg i: INDEX) = Layers().apply { i.forEach { layers[it.ordinal] = true } }
    /**
     * The names of the set layers, in NAMES order, which is how ticked() reports them.
     */
    private fun names(l: Layers) = Layers.NAMES.filterIndexed { i, _ -> l.layers[i] }

    /**
     * Destructuring takes the first two EditTexts, the nick and then the password. A successful
     * login hides the form, which is what the wait detects.
     */
    private fun AlertDialog.logIn(nick: String = "kratochvil") {
        val (n, p) = views.filterIsInstance<EditText>()
        n.setText(nick)
        p.setText(StandInData.accounts.first { it.nick == nick }.pass)
        click("Přihlásit")
        waitFor("the login") { (p.parent as View).visibility == View.GONE }
        click("Zavřít")
    }

    @Test
    fun layersDialogAppliesTheChoice() {
        signIn()
        Prefs.setLayers(on(INDEX.rotace))
        launch()
        val map = activity.mMap
        // With rotace on, the map can be turned; a bearing of 40° gives the dialog something to
        // reset.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.cameraPosition).bearing(40f).build()))
        // Waits until the shown overlay matches the loaded spec, so the old overlay is the
        // finished one.
        waitFor("the overlay") { activity.overlay?.bounds == activity.loadedSpec?.bounds }
        val overlay = activity.overlay
        val d = menu(R.id.menu_layers)
        // The row TextViews that are not checkboxes are the category headers: Layers.Cats without
        // nulls, upper-cased.
        assertEquals(Layers.Cats.filterNotNull().map { it.uppercase() },
                d.rows().flatten().filter { it is TextView && it !is CheckBox }.map { (it as TextView).text.toString() }.toList())
        assertEquals(Layers.NAMES, d.boxes().map { it.text.toString() }.toList())
        // rotace was on, so ticking it here turns it off.
        d.tick(INDEX.satelitniMapa, INDEX.visibleSectors, INDEX.rotace)
        d.click("OK")
        waitFor("the new overlay") { activity.overlay !== overlay && activity.overlay?.bounds == activity.loadedSpec?.bounds }
        assertEquals(on(INDEX.satelitniMapa, INDEX.visibleSectors), Prefs.getLayers())
        assertTrue(activity.loadedSpec!!.layers.layers[INDEX.visibleSectors.ordinal])
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        // Turning rotace off sets the bearing back to 0 and disables rotate gestures.
        assertEquals(0f, map.cameraPosition.bearing)
        assertFalse(map.uiSettings.isRotateGesturesEnabled)
    }

    @Test
    fun layerRowsFollowTheAccountAndTheExclusions() {
        signIn("novakj")
        Prefs.setLayers(on(INDEX.satelitniMapa))
        launch()
        waitFor("the overlay") { activity.mMap.groundOverlays.size == 1 }
        var d = menu(R.id.menu_layers)
        // This account sees only the rows whose Layers.Bfu entry is true.
        assertEquals(Layers.NAMES.filterIndexed { i, _ -> Layers.Bfu[i] }, d.boxes().map { it.text.toString() }.toList())
        d.cancel()
        // Signing in again while the activity runs changes which rows the next dialog offers.
        signIn()
        d = menu(R.id.menu_layers)
        assertTrue(d.boxes().all { it.isEnabled })
        // satelitniMapa starts ticked. Starting from it, these five ticks leave three:
        // hybrydniMapa replaces satelitniMapa, najem replaces availability, and zajemciVsichni
        // replaces zajemciMoji.
        d.tick(INDEX.hybrydniMapa, INDEX.availability, INDEX.najem, INDEX.zajemciMoji, INDEX.zajemciVsichni)
        assertEquals(names(on(INDEX.hybrydniMapa, INDEX.najem, INDEX.zajemciVsichni)), d.ticked())
        // Ticking the other member of each pair swaps every pair back.
        d.tick(INDEX.satelitniMapa, INDEX.availability, INDEX.zajemciMoji)
        assertEquals(names(on(INDEX.satelitniMapa, INDEX.availability, INDEX.zajemciMoji)), d.ticked())
        // Closing with ZAVŘÍT applies nothing; the activity keeps the layers it had.
        d.click("ZAVŘÍT")
        settle(200)
        assertEquals(on(INDEX.satelitniMapa), activity.layers)
        d = menu(R.id.menu_layers)
        d.tick(INDEX.iz)
        // DEFAULT resets the ticks to Layers(), discarding the iz tick just made.
        d.click("DEFAULT")
        assertEquals(names(Layers()), d.ticked())
        val spec = activity.loadedSpec
        d.click("OK")
        waitFor("the defaults") { Prefs.getLayers() == Layers() }
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.mMap.mapType)
        // only the map type changed, not the overlay's URL part
        assertSame(spec, activity.loadedSpec)
    }

    /**
     * Toggles one layer and applies it with OK.
     */
    private fun switchLayer(i: INDEX) = menu(R.id.menu_layers).run { tick(i); click("OK") }

    @Test
    fun izWifiAreasFollowTheLayer() {
        signIn()
        Prefs.setLayers(on(INDEX.izwifiareas))
        launch()
        waitFor("the areas") { activity.mMap.polygons.size == 2 }
        assertEquals(LatLng(49.748, 13.366), activity.mMap.polygons[0].points[0])
        switchLayer(INDEX.izwifiareas)
        waitFor("no areas") { activity.mMap.polygons.isEmpty() }
        // nothing answers there: the areas must come from the parsed copy
        System.setProperty("mapa.base", "http://127.0.0.1:1")
        switchLayer(INDEX.izwifiareas)
        waitFor("the areas again") { activity.mMap.polygons.size == 2 }
    }

    @Test
    fun aBadIzWifiAnswerGivesAToast() {
        signIn()
        Prefs.setLayers(on(INDEX.izwifiareas))
        // every map address then answers with a picture, so the areas' answer is no JSON
        System.setProperty("mapa.base", server.base + "/googlemapa/background.php?w=8&h=8&x=")
        launch()
        // The area data cannot be parsed as JSON, and the app reports that in a toast with this
        // prefix.
        waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Chyba při načítání IZ Wifi:") == true }
        assertTrue(activity.mMap.polygons.isEmpty())
        // AppTest's @Before resets this flag, so false here means this launch never finished
        // loading the areas.
        assertFalse(IZWManager.initialized)
    }

    @Test
    fun loginDialogSwitchesTheAccount() {
        signIn("novakj")
        val old = Prefs.getSessionId()
        launch()
        // closing without a new login keeps the session
        menu(R.id.menu_user).run { click("Zavřít"); waitFor("the dialog closed") { !isShowing } }
        assertEquals(old, Prefs.getSessionId())
        val d = menu(R.id.menu_user)
        assertTrue(d.has("Správa aktuálního přihlášení v aplikaci"))
        assertTrue(d.has("Přihlášen jako novakj\nid:  5012\nemail:  novakj@mail.example\nfunkce:  3"))
        // Logging out empties the nick field for a new login.
        d.click("Odhlásit")
        val (nick, pass) = d.views.filterIsInstance<EditText>()
        assertEquals("", nick.text.toString())
        nick.setText("kratochvil")
        pass.setText("spravce-2000")
        d.click("Přihlásit")
        // A wrong password leaves the form open and sets an error on the password field.
        waitFor("the error") { pass.error?.toString() == "Neplatné jméno nebo heslo" }
        pass.setText("spravce-2001")
        d.click("Přihlásit")
        waitFor("the info") { d.has("Přihlášen jako kratochvil\nid:  2001\nemail:  kratochvil@mail.example\nfunkce:  2") }
        assertEquals(View.GONE, (pass.parent as View).visibility)
        d.click("Zavřít")
        // The stored login is polled for, because it changes only after the dialog is closed.
        waitFor("the stored login") { Prefs.getLogin().nick == "kratochvil" }
        assertEquals(Login(true, 2001, "kratochvil", "spravce-2001", 2, "kratochvil@mail.example"), Prefs.getLogin())
        assertTrue(Prefs.getSessionId().let { it.isNotEmpty() && it != old })
    }

    /**
     * Counts Loader-tagged log lines whose message matches exactly.
     */
    private fun loaderLog(msg: String) = ShadowLog.getLogsForTag("Loader").count { it.msg == msg }

    @Test
    fun anExpiredSessionIsRenewedOnceWithTheStoredAccount() {
        signIn()
        launch()
        waitFor("the overlay") { activity.mMap.groundOverlays.size == 1 }
        val old = Prefs.getSessionId()
        server.expireSessions()
        // a tap and a zoom: both requests are sent to the login before the app may finish a re-login
        touch(address(1201))
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(activity.mMap.cameraPosition.target, 13f))
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 8000
        // Sleeps without idling the main looper, so work the app posts to the main thread stays
        // queued until both requests have logged FREEZED. After 8 s it gives up without failing.
        while (loaderLog("FREEZED") < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        waitFor("the place and the overlay") {
            activity.loadingState == 2 && activity.marker != null &&
                    activity.loadedSpec!!.zoom == 13f && activity.overlay?.bounds == activity.loadedSpec!!.bounds
        }
        assertNotEquals(old, Prefs.getSessionId())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // One FIRST line means both requests were served by a single re-login.
        assertEquals(1, loaderLog("FIRST"))
    }

    @Test
    fun withoutAWorkingAccountTheLoginDialogRenewsTheSession() {
        Prefs.initPrefs(RuntimeEnvironment.getApplication())
        // The stored password is the one the server rejects in the login test, so the account
        // cannot renew the session.
        Prefs.setLogin(Login(true, 2001, "kratochvil", "spravce-2000", 2, "kratochvil@mail.example"))
        var d = dialogAfter { launch() }
        assertTrue(d.has("Současné přihlášení nefungovalo, nejspíše již není platné(změna hesla?). Prosím zadej nové přihlašovací údaje"))
        d.click("Odhlásit")
        d.logIn()
        waitFor("the overlay") { activity.mMap.groundOverlays.size == 1 }
        // Logs out through the menu; later requests then have no account to renew the session
        // with.
        menu(R.id.menu_user).run { click("Odhlásit"); click("Zavřít") }
        waitFor("the logout") { !AccountManager.login.logged }
        // With no account, a request that needs a login opens the dialog with the server's
        // message.
        d = dialogAfter { touch(address(1201)) }
        assertTrue(d.has("Server vyžaduje přihlášení do mapy"))
        d.logIn()
        waitFor("place 1201") { activity.loadingState == 2 && activity.marker != null }
        assertEquals("kratochvil", Prefs.getLogin().nick)
    }
}
