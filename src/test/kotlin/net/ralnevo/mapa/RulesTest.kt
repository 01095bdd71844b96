/*
 * Unit checks, under Robolectric, of rules the app's model and helper classes keep without a map
 * on screen: the string and URL forms of Layers, the area and pixel size an OverlaySpec asks the
 * server for, how Place.parse reads an answer made of a header line and tab blocks, what Prefs
 * stores and gives back, and how DetailsPagesAdapter orders its tabs. AccountManager.login is
 * global and goes into the Layers URLs, so tests that change it set it back to Login.default()
 * before they end. page, links and devices build answers in the form Place.parse reads.
 */
package net.ralnevo.mapa

import android.graphics.PointF
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import net.ralnevo.mapa.com.UrlBuilder
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.details.DetailsPagesAdapter
import net.ralnevo.mapa.details.model.Place
import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.layers.model.OverlaySpec
import net.ralnevo.mapa.user.AccountManager
import net.ralnevo.mapa.user.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Opens each tab block in a place answer; the tab's name follows it and ends with CRLF.
     */
    private val tab = "#InfoWindowTabName\r\n"

    /**
     * Builds an answer: the header id|lat|lng, then for each tab the marker, the name and one tab
     * div. page("Spoje" to links) gives the header line, the marker, Spoje and the links table
     * inside a div.
     */
    private fun page(vararg tabs: Pair<String, String>) =
            "7|49.74|13.37\n" + tabs.joinToString("") { tab + it.first + "\r\n<div class=\"tab\">" + it.second + "</div>" }

    /**
     * One link row: id 301, its kind, length 2660, and "ano", which reads as backbone = true.
     */
    private val links = "<table><tr><th>ID</th></tr><tr><td>301</td><td>WiFi 5,8GHz</td><td>2660</td><td>ano</td><td>Karlovarská 67</td></tr></table>"
    /**
     * One device row: the starred first cell and the /zarizeni/9 link give clickable and id 9, the
     * IP is the link text, and the last-seen time is in the cell before the last, empty one.
     */
    private val devices = "<table><tr><td></td><td>IP</td></tr><tr><td><span>*</span></td><td><a href=\"/zarizeni/9\">192.0.2.9</a></td>" +
            "<td>router</td><td>r9.example</td><td>novak</td><td>2024-01-02 12:11:12</td><td></td></tr></table>"

    @Test
    fun layersKeepTheirStringAndUrlForms() {
        // Layers builds its URL from the current login, so the test starts from the default one.
        AccountManager.login = Login.default()
        val layers = Layers()
        // The default layers form a string of 30 zeros and ones, and reading that string back
        // gives an equal Layers.
        assertEquals("001101110101000000000000000000", layers.toString())
        assertEquals(layers, Layers(layers.toString()))
        // A two-character string leaves a Layers equal to the default.
        layers.fromString("10")
        assertEquals(Layers(), layers)
        // With the first two characters set to 1 the map type is satellite, and the 28 x
        // characters after them do not make fromString fail.
        layers.fromString("11" + "x".repeat(28))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, layers.getMapType())
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, Layers().getMapType())

        val url = Layers().toURLPart()
        assertTrue(url.startsWith("visiblePfLines=true&visibleUserLines=true&visibleFiber=false&"))
        // By default no rotation parameter is sent and the applicant flag is not true.
        assertFalse(url.contains("rotace") || url.contains("=true&&zajemci=true"))
        assertTrue(url.contains("&&zajemci=false&contextMenu=false&log=false&id=&"))
        // A role-2 login with id 2001; with the zajemciFree layer on, that id goes into the URL.
        AccountManager.login = Login(true, 2001, "kratochvil", "x", 2, "")
        val zajemci = Layers().apply { this.layers[Layers.INDEX.zajemciFree.ordinal] = true }
        assertTrue(zajemci.toURLPart().contains("&id=2001&"))
        // The map-click part carries all applicant flags, the zajemciStari value and the login id,
        // in this fixed order.
        assertEquals("&zajemciMoji=false&zajemciVsichni=false&zajemciFree=true&zajemci=false&zajemciStari=182&rgZajemci=true&id=2001",
                zajemci.urlZajemciForMapClick())
        // A click URL ends with the coordinates plus the applicant part; with default layers it
        // ends right after lng.
        assertTrue(UrlBuilder.click(LatLng(49.7, 13.3), zajemci).endsWith("lng=13.3" + zajemci.urlZajemciForMapClick()))
        assertTrue(UrlBuilder.click(LatLng(49.7, 13.3), Layers()).endsWith("lng=13.3"))
        AccountManager.login = Login.default()
    }

    @Test
    fun overlaySpecCoversThreeTimesTheViewAndMapUrlScalesItsSize() {
        // The view spans 0.1 degrees each way, from (49.0, 13.0) to (49.1, 13.1), and the spec
        // widens it by one span on every side: 49.0 − 0.1 = 48.9 to the south and 13.1 + 0.1 =
        // 13.2 to the east, three spans in all.
        val spec = OverlaySpec(Layers(), 12.5f, LatLng(49.05, 13.05), LatLng(49.1, 13.1), LatLng(49.0, 13.0),
                PointF(1000f, 0f), PointF(0f, 1000f))
        assertEquals(48.9, spec.bounds.southwest.latitude, 1e-9)
        assertEquals(13.2, spec.bounds.northeast.longitude, 1e-9)
        val inside = LatLngBounds(LatLng(48.95, 12.95), LatLng(49.15, 13.15))
        // A region with all corners in 48.95–49.15 and 12.95–13.15 fits in 48.9–49.2 and
        // 12.9–13.2. A corner at latitude 49.25 is past 49.2 and fails.
        assertTrue(spec.isInsideBoundaries(VisibleRegion(inside.southwest, LatLng(48.95, 13.15), LatLng(49.15, 12.95), inside.northeast, inside)))
        assertFalse(spec.isInsideBoundaries(VisibleRegion(inside.southwest, inside.southwest, inside.southwest, LatLng(49.25, 13.1), inside)))

        // half a pixel per dp, doubled, then less by 2^0.5 for the half zoom level; the zoom is sent one higher
        val url = UrlBuilder.map(spec, 0.5f)
        // The two screen points are 1000 px apart on each axis, so w = h = 1000 × 0.5 × 2 / √2 ≈
        // 707.1, and zoom 12.5 is sent as z=13.
        val w = Regex("&w=([0-9.]+)&h=([0-9.]+)&z=13&").find(url)!!.groupValues
        assertEquals(707.1, w[1].toDouble(), 0.1)
        assertEquals(707.1, w[2].toDouble(), 0.1)
        // ne and sw in the URL are the view's own corners, not the widened bounds.
        assertTrue(url.contains("ne=49.1,13.1&sw=49.0,13.0&"))
    }

    @Test
    fun placeParseReadsTheTabsItHasAndRefusesBrokenAnswers() {
        // A missing or blank answer gives null rather than an exception.
        assertNull(Place.parse(null))
        assertNull(Place.parse(" \n"))
        val place = Place.parse(page("Počítače" to devices, "Spoje" to links))!!
        assertEquals(49.74, place.lat, 0.0)
        // infotab is false because the answer holds only the Počítače and Spoje tabs.
        assertFalse(place.infotab)
        assertEquals("192.0.2.9", place.devices.single().ip)
        assertTrue(place.devices.single().clickable)
        assertEquals(9, place.devices.single().id)
        // a time in the noon hour is read on the 24-hour clock
        assertEquals("2024-01-02 12:11:12", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(place.devices.single().last_seen!!))
        assertEquals(2660, place.links.single().length)
        // "ano" in the fourth cell reads as a backbone link.
        assertTrue(place.links.single().backbone)
        // an availability tab stands for two tables, so the links are read from the third one
        val withAvailability = "1|2|3" + tab + "Dostupnost\r\n<div class=\"tab\"></div><div class=\"tab\"></div>" + tab + "Spoje\r\n<div class=\"tab\">$links</div>"
        assertEquals(301, Place.parse(withAvailability)!!.links.single().id)

        // Three answers that must fail: a header without longitude, a latitude that is not a
        // number, and a link length that is not a number.
        for (broken in listOf("7|49.74", "7|x|13.37", page("Spoje" to links.replace("2660", "daleko")))) {
            try {
                Place.parse(broken)
                // AssertionError is an Error, not an Exception, so this throw passes the catch
                // below and fails the test when a broken answer parses.
                throw AssertionError("parsed: $broken")
            } catch (e: Exception) {
                assertFalse(e is AssertionError)
            }
        }
    }

    @Test
    fun prefsKeepLayersLoginAndSession() {
        // Each Robolectric test gets a fresh application, so nothing is stored yet and the getters
        // give the defaults.
        Prefs.initPrefs(RuntimeEnvironment.getApplication())
        assertEquals(Layers(), Prefs.getLayers())
        assertEquals(Login.default(), Prefs.getLogin())
        val layers = Layers().apply { layers[Layers.INDEX.izwifiareas.ordinal] = true }
        val login = Login(true, 5012, "novakj", "heslo", 3, "n@mail.example")
        Prefs.setLayers(layers)
        Prefs.setLogin(login)
        Prefs.setSessionId("abc")
        // A second initPrefs must still give back the values set before it.
        Prefs.initPrefs(RuntimeEnvironment.getApplication())
        assertEquals(layers, Prefs.getLayers())
        assertEquals(login, Prefs.getLogin())
        assertEquals("abc", Prefs.getSessionId())
        // Text under LOGIN that does not parse makes getLogin give the default login, here without
        // another initPrefs.
        RuntimeEnvironment.getApplication().getSharedPreferences("PF_MAPA_PREFS", 0).edit().putString("LOGIN", "broken").commit()
        assertEquals(Login.default(), Prefs.getLogin())
        // Role 3 counts as unprivileged and role 2 as privileged; the default login is
        // unprivileged.
        AccountManager.login = login
        assertTrue(AccountManager.isUnprivileged())
        AccountManager.login = login.copy(role = 2)
        assertFalse(AccountManager.isUnprivileged())
        AccountManager.login = Login.default()
        assertTrue(AccountManager.isUnprivileged())
    }

    @Test
    fun detailsTabsKeepTheirOrderAndTheDevicesIndex() {
        // A bare activity is enough to supply the fragment manager the adapter needs.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = DetailsPagesAdapter(activity.supportFragmentManager)
        // This selection is past the tabs the place will have, and setPlace brings it down to 1,
        // the last of two.
        adapter.lastSelection = 4
        // The answer lists Spoje first, yet the titles come out in the adapter's own order, and
        // pcIndex points at the devices tab.
        adapter.setPlace(Place.parse(page("Spoje" to links, "Počítače" to devices)))
        assertEquals(listOf("POČÍTAČE", "SPOJE"), (0 until adapter.count).map { adapter.getPageTitle(it) })
        assertEquals(0, adapter.pcIndex)
        assertEquals(1, adapter.lastSelection)
        // With no place the adapter has no pages and pcIndex is -1.
        adapter.setPlace(null)
        assertEquals(0, adapter.count)
        assertEquals(-1, adapter.pcIndex)
    }
}
