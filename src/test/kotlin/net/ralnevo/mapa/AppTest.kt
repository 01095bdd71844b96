package net.ralnevo.mapa

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng
import mapa.stubs.StandInData
import mapa.stubs.StandInServer
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.layers.IZWManager
import net.ralnevo.mapa.layers.OverlayHolder
import net.ralnevo.mapa.user.AccountManager
import net.ralnevo.mapa.user.LoginDance
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Runs the app as Android does here: MapActivity started by Robolectric, talking to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {

    lateinit var server: StandInServer
    lateinit var controller: ActivityController<MapActivity>
    val activity: MapActivity get() = controller.get()

    @Before
    fun startServer() {
        server = StandInServer.start().useIt()
        // what outlives an activity in the app's objects
        OverlayHolder.holdedValues = Pair(null, null)
        OverlayHolder.backupString = ""
        IZWManager.initialized = false
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run while the app's background work finishes, until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Signs in through the app's own LoginDance and stores the account and session as the login dialog does. */
    fun signIn(nick: String = "kratochvil") {
        Prefs.initPrefs(RuntimeEnvironment.getApplication())
        val pass = StandInData.accounts.first { it.nick == nick }.pass
        var done = false
        LoginDance.tryLogin(nick, pass, true) { login, _, session ->
            AccountManager.login = login!!
            AccountManager.save()
            Prefs.setSessionId(session!!)
            done = true
        }
        waitFor("sign-in") { done }
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MapActivity {
        controller = Robolectric.buildActivity(MapActivity::class.java, intent).setup()
        waitFor("the map") { activity.isMapReady() }
        return activity
    }

    fun MapActivity.isMapReady() = try { mMap; true } catch (e: UninitializedPropertyAccessException) { false }

    val mapView: View get() = activity.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()

    fun address(id: Int) = StandInData.address(id)!!.let { LatLng(it.lat, it.lng) }

    /** A finger on the map view at that place: down, then up after holdMs. */
    fun touch(at: LatLng, holdMs: Long = 50) {
        val p = activity.mMap.projection.toScreenLocation(at)
        val down = SystemClock.uptimeMillis()
        val target = mapView.parent as View // the app's touch wrapper, as the window hands it the touches
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        if (holdMs > 100) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs))
        val up = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
    }

    /** Taps the address and waits for its place to be shown. */
    fun showPlace(id: Int) {
        touch(address(id))
        waitFor("place $id") { activity.loadingState == 2 && activity.marker != null }
    }
}
