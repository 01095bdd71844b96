// The start: runs the app the way Android would here. It starts the stand-in server, launches MapActivity under
// Robolectric (Android's host here) with the real classes, optionally with a map link (-Dmapa.link=...), lets its
// looper run, prints what the screen shows and saves a picture of it (target/mapa-screen.png). With the settings
// mapa.nick and mapa.pass it signs in through the app's own login dialog, as a user would, once that dialog is open.
package mapa.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import net.ralnevo.mapa.MapActivity
import net.ralnevo.mapa.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val server = StandInServer.start().useIt()
        val link = System.getProperty("mapa.link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        // the app's work runs on background threads and posts back to the main looper
        runLooper(60)
        val nick = System.getProperty("mapa.nick").orEmpty()
        val pass = System.getProperty("mapa.pass").orEmpty()
        val login = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == "Přihlášení do mapy" }
        if (login != null && nick.isNotEmpty() && pass.isNotEmpty()) {
            val views = login.window!!.decorView.all()
            val (nickField, passField) = views.filterIsInstance<EditText>()
            fun press(text: String) = views.filterIsInstance<Button>().first { it.text == text }.performClick()
            nickField.setText(nick)
            passField.setText(pass)
            press("Přihlásit")
            // the login section hides on success; the error stands under the password otherwise
            runLooper(400) { passField.error != null || (passField.parent as View).visibility == View.GONE }
            if (passField.error != null) println("Login: " + passField.error)
            else {
                press("Zavřít")
                // the requests that were sent to the login are sent again with the new session
                runLooper(400) { activity.overlay != null && (link.isEmpty() || activity.loadingState == 2) }
                runLooper(30)
            }
        }
        println("Bar: " + activity.findViewById<Toolbar>(R.id.main_bar)!!.title)
        println("Sheet: " + activity.findViewById<Toolbar>(R.id.bottom_sheet_toolbar)!!.title +
                " (state " + activity.bottomBehavior.state + ")")
        val tabs = activity.findViewById<TabLayout>(R.id.bottom_sheet_tabs)!!
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("Dialog: " + shadowOf(it).title) }
        if (ShadowToast.shownToastCount() > 0) println("Toast: " + ShadowToast.getTextOfLatestToast())
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/mapa-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/mapa-screen.png")
        server.stop()
    }

    private fun runLooper(rounds: Int, until: () -> Boolean = { false }) {
        var round = 0
        while (round++ < rounds && !until()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
