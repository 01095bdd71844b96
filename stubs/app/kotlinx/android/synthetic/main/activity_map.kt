// Stand-in for what the Kotlin Android Extensions plugin generates for layout activity_map (the plugin refuses to run
// from Kotlin 1.8 on): the views that MapActivity uses, looked up by their ids.
package kotlinx.android.synthetic.main.activity_map

import android.app.Activity
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.ralnevo.mapa.R

val Activity.main_bar: Toolbar get() = findViewById(R.id.main_bar)!!
val Activity.loading_progress: MaterialProgressBar get() = findViewById(R.id.loading_progress)!!
val Activity.bottom_sheet: LinearLayout get() = findViewById(R.id.bottom_sheet)!!
val Activity.bottom_sheet_toolbar: Toolbar get() = findViewById(R.id.bottom_sheet_toolbar)!!
val Activity.bottom_sheet_tabs: TabLayout get() = findViewById(R.id.bottom_sheet_tabs)!!
val Activity.bottom_sheet_viewpager: ViewPager get() = findViewById(R.id.bottom_sheet_viewpager)!!
