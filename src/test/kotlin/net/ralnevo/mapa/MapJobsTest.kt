/*
 * Robolectric tests that run the map activity end to end through helpers inherited from AppTest:
 * signIn where a test needs a session, launch to start the activity, and waitFor to wait until a
 * condition holds. The map is the GoogleMap stub, so camera moves apply at once, and the
 * camera-idle listener, which starts overlay loading, runs on the main looper once the map view
 * has a size. Tests check the activity's own fields (mMap, loadedSpec, marker, loadingState,
 * popupState, bottomBehavior) rather than pixels. PlaceHolder's static listener list outlives
 * activities, so the recreation test measures it against a count taken at its start.
 */
package net.ralnevo.mapa

import android.Manifest
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.gms.maps.SupportMapFragment
import net.ralnevo.mapa.details.PlaceHolder
import net.ralnevo.mapa.layers.MapLocations
import net.ralnevo.mapa.layers.OverlayHolder
import net.ralnevo.mapa.layers.model.OverlaySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.graphics.PointF
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior

class MapJobsTest : AppTest() {

    @Test
    fun startShowsPilsenAndAsksForLocation() {
        launch()
        // the bar shows the activity's title: it is the action bar
        assertEquals("Mapa", activity.findViewById<Toolbar>(R.id.main_bar)!!.title)
        // Right after launch the camera sits on PILSEN at zoom 12, before any user move.
        val camera = activity.mMap.cameraPosition
        assertEquals(MapLocations.PILSEN, camera.target)
        assertEquals(12f, camera.zoom)
        assertFalse(activity.mMap.uiSettings.isRotateGesturesEnabled)
        // Asking for (0,0) at zoom 25 shows the limits the activity set. The target is pulled into
        // MAP_BOUNDS, and since (0,0) lies south and west of those bounds it lands exactly on
        // their southwest corner. The zoom is cut to the maximum preference of 18.
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 25f))
        assertEquals(MapLocations.MAP_BOUNDS.southwest, activity.mMap.cameraPosition.target)
        assertEquals(18f, activity.mMap.cameraPosition.zoom)
        // The sheet stays hidden while no place is shown.
        assertEquals(ViewPagerBottomSheetBehavior.STATE_HIDDEN, activity.bottomBehavior.state)
        // No permission was granted before launch, so the activity asks for fine location; the
        // shadow records the request instead of showing a dialog.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val menu = shadowOf(activity).optionsMenu
        // The search item must carry its action view, not just a title.
        assertNotNull(menu.findItem(R.id.action_search).actionView)
        assertNotNull(menu.findItem(R.id.menu_layers))
        assertNotNull(menu.findItem(R.id.menu_user))
    }

    @Test
    fun cameraIdleLoadsOneOverlayAndKeepsIt() {
        signIn()
        launch()
        // The overlay appears only after the first camera idle, which the stub holds back until
        // the map view is laid out, so the test waits instead of asserting at once.
        waitFor("the overlay") { activity.mMap.groundOverlays.size == 1 }
        val spec = activity.loadedSpec!!
        // The ground overlay on the map must cover exactly the bounds of the spec the activity
        // recorded as loaded.
        assertEquals(spec.bounds, activity.mMap.groundOverlays[0].bounds)
        // a small move inside the loaded area at the same zoom loads nothing new
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MapLocations.PILSEN.latitude + 0.001, MapLocations.PILSEN.longitude)))
        // The move posts a camera idle; settle is called so that it has run before the checks.
        settle()
        // assertSame, not assertEquals: an equal but newly built spec would mean a reload took
        // place.
        assertSame(spec, activity.loadedSpec)
        assertEquals(1, activity.mMap.groundOverlays.size)
    }

    @Test
    fun bytesThatAreNoImageGiveAToast() {
        signIn()
        launch()
        waitFor("the overlay") { activity.mMap.groundOverlays.size == 1 }
        val s = activity.loadedSpec!!
        // a spec of no size: the server answers with text, not an image
        activity.loadMap(OverlaySpec(s.layers, s.zoom, s.pos, s.ne, s.sw, PointF(0f, 0f), PointF(0f, 0f)))
        // This is the activity's message for bytes that do not decode to an image.
        waitFor("the toast") { ShadowToast.showedToast("Server vrátil invalidní mapu") }
    }

    @Test
    fun tapShowsThePlaceWithItsTabs() {
        signIn()
        launch()
        showPlace(1201)
        val tabs = activity.findViewById<TabLayout>(R.id.bottom_sheet_tabs)!!
        // applicants come only with an applicant layer on
        assertEquals(listOf("INFO", "UŽIVATELÉ", "POČÍTAČE", "SPOJE", "MAJETEK"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Americká 42, 301 00 Plzeň", activity.findViewById<Toolbar>(R.id.bottom_sheet_toolbar)!!.title)
        // The marker sits on the coordinates address(1201) gives.
        assertEquals(address(1201), activity.marker!!.position)
    }
}

class MapStateJobsTest : AppTest() {

    @Test
    fun answerThatDoesNotParseGivesToastAndTapsWaitWhileLoading() {
        signIn()
        launch()
        // Setting loadingState to 1 by hand makes the activity act as if a place were loading, so
        // the tap below must be ignored and leave no marker.
        activity.loadingState = 1
        touch(address(1201))
        settle()
        assertNull(activity.marker)
        // The coordinate fields of this answer are not numbers, like the broken answers in
        // RulesTest; the test expects the format toast and a return to state 0.
        activity.placeChanged("no place here|x|y")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Server vrátil odpověď v jiném formátu") == true }
        waitFor("state 0") { activity.loadingState == 0 }
        showPlace(1201)
        // a tap on the marker is a tap at the touched point
        touch(address(1201))
        // In these tests, state 2 together with a marker is how a shown place is recognised.
        waitFor("the place again") { activity.loadingState == 2 && activity.marker != null }
        assertEquals(address(1201), activity.marker!!.position)
    }

    @Test
    fun myLocationButtonMovesToTheDeviceOrSaysItIsUnknown() {
        // The permission is granted before launch so the activity turns my-location on and the
        // stub shows its button.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        assertTrue(activity.mMap.isMyLocationEnabled)
        // The button is found by its content description; single() fails the test unless exactly
        // one view matches.
        val button = ArrayList<android.view.View>().also { mapView.findViewsWithText(it, "Moje poloha", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        // No last known location is set yet, so the first click can only give the toast.
        button.performClick()
        waitFor("the toast") { ShadowToast.showedToast("Poloha nezjištěna") }
        // The stub's getMyLocation asks the GPS provider first, so this fix is enough for the
        // second click to move the camera to 49.75, 13.36 at zoom 16.
        val here = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 49.75; longitude = 13.36 }
        val lm = activity.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here)
        button.performClick()
        settle()
        assertEquals(com.google.android.gms.maps.model.LatLng(49.75, 13.36), activity.mMap.cameraPosition.target)
        assertEquals(16f, activity.mMap.cameraPosition.zoom)
    }

    @Test
    fun recreationKeepsCameraSheetPlaceAndOverlay() {
        // listeners is a private static list read by reflection; its size now is the baseline,
        // since the list may already hold entries when the test starts.
        val listeners = PlaceHolder.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as List<*>
        val before = listeners.size
        signIn()
        launch()
        waitFor("the overlay") { activity.mMap.groundOverlays.size == 1 }
        showPlace(1206)
        val camera = activity.mMap.cameraPosition
        // The sheet is collapsed so that its state must come back after recreation, checked below
        // as popupState 1.
        activity.bottomBehavior.state = ViewPagerBottomSheetBehavior.STATE_COLLAPSED
        settle()
        controller.recreate().visible() // Robolectric leaves the new window unattached
        waitFor("the map") { activity.isMapReady() }
        waitFor("the place") { activity.loadingState == 2 && activity.marker != null }
        // The whole CameraPosition (target, zoom and bearing) must come through recreation
        // unchanged.
        assertEquals(camera, activity.mMap.cameraPosition)
        assertEquals(1, activity.popupState)
        assertEquals("Husova 9, 301 00 Plzeň", activity.findViewById<Toolbar>(R.id.bottom_sheet_toolbar)!!.title)
        // the kept bitmap covers the view at the same zoom, so it is shown again without a reload
        waitFor("the camera idle") { activity.loadedSpec != null }
        // OverlayHolder keeps the spec across the recreation, and the new activity must take that
        // same object.
        assertSame(OverlayHolder.holdedValues.second, activity.loadedSpec)
        assertEquals(1, activity.mMap.groundOverlays.size)
        // the old activity's detail views no longer listen for places: one listener a shown view
        assertEquals(before + activity.supportFragmentManager.fragments.count { it !is SupportMapFragment && it.view != null }, listeners.size)
    }
}
