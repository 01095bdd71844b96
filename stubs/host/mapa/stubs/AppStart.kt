// The start: runs the app the way Android would here. It starts the stand-in server, launches MapActivity under
// Robolectric (Android's host here) with the real classes, optionally with a map link (-Dmapa.link=...), lets its
// looper run, prints what the screen shows and saves a picture of it (target/mapa-screen.png).
package mapa.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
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
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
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

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
