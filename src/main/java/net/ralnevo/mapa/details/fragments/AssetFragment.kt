/*
 * Shows the assets of the place held by PlaceHolder as a scrollable list, and opens a detail
 * dialog when a row is tapped. AssetFragment creates an AssetView, which registers a listener with
 * PlaceHolder as soon as it is constructed. Each notification re-reads PlaceHolder.place, and the
 * place setter pushes that place's assets into the AssetsAdapter and refreshes the list.
 * onDestroyView unregisters the same listener and drops the view. A tapped row's asset is read
 * from the adapter's list by position, both to fill the dialog and to build the link for its
 * positive button.
 */
package net.ralnevo.mapa.details.fragments

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import kotlin.math.min

import net.ralnevo.mapa.R
import net.ralnevo.mapa.details.PlaceHolder
import net.ralnevo.mapa.details.makeCopyable
import net.ralnevo.mapa.details.model.Asset
import net.ralnevo.mapa.details.model.Place

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.UI
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.browse
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.tableLayout
import org.jetbrains.anko.tableRow
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class AssetFragment : Fragment() {

    /**
     * Holds the current view's component so onDestroyView can unregister the exact listener
     * instance it registered; it is null between onDestroyView and the next onCreateView.
     */
    private var assetView: AssetView? = null

    /**
     * The new AssetView is stored before createView runs, so its listener is known even while the
     * layout is still being built.
     */
    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) = AssetView().also { assetView = it }.createView(AnkoContext.create(inflater.context, this, false))

    override fun onDestroyView() {
        super.onDestroyView()
        // The destroyed view stops listening, so PlaceHolder no longer keeps it.
        assetView?.let { PlaceHolder.unregisterListener(it.listener) }
        assetView = null
    }

    class AssetView : AnkoComponent<AssetFragment> {

        val assetsAdapter = AssetsAdapter()

        /**
         * The initial value is assigned directly to the backing field and skips the setter, so the
         * adapter stays empty until createView or the listener assigns place again.
         */
        var place: Place? = PlaceHolder.place
            set(value) {
                // A null place, or a place without assets, clears the list instead of leaving the
                // previous place's rows visible.
                val assets = value?.assets ?: ArrayList()
                assetsAdapter.list = assets
                assetsAdapter.notifyDataSetChanged()
                field = value
            }

        /**
         * The same lambda object is used for both registering and unregistering, so it is kept in
         * a field rather than created again at each call.
         */
        val listener: () -> Unit = { place = PlaceHolder.place }

        init {
            PlaceHolder.registerListener(listener)
        }

        override fun createView(ui: AnkoContext<AssetFragment>) = with(ui) {
            // Assigning place here goes through the setter, which loads the adapter with the
            // current assets before the list is attached.
            place = PlaceHolder.place
            linearLayout(R.style.AppTheme_RalnevoTable) {
                lparams(width = matchParent, height = matchParent)
                backgroundColor = ContextCompat.getColor(context, R.color.ralnevo_table_background1)

                listView {
                    adapter = assetsAdapter
                    // Returning true after calling v.onTouchEvent lets the list handle the gesture
                    // itself. Between down and up, the parent cannot take the scroll away from the
                    // list.
                    setOnTouchListener({ v, event ->
                        val p = v.parent
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> // Disallow the parent to intercept touch events.
                                p.requestDisallowInterceptTouchEvent(true)
                            MotionEvent.ACTION_UP -> // Allow the parent to intercept touch events.
                                p.requestDisallowInterceptTouchEvent(false)
                        }
                        v.onTouchEvent(event)
                        true
                    })
                    setOnItemClickListener { parent, v, i, id ->
                        alert {
                            customView {
                                tableLayout(R.style.AppTheme_RalnevoTable) {
                                    padding = dip(24)

                                    tableRow {
                                        textView("ID") { typeface = Typeface.DEFAULT_BOLD }
                                        textView(assetsAdapter.list[i].number) { makeCopyable() }
                                    }

                                    tableRow {
                                        textView("Název") { typeface = Typeface.DEFAULT_BOLD }.lparams(width = wrapContent) { weight = 0f }
                                        textView(assetsAdapter.list[i].name) { let { it.singleLine = false; it.maxLines = 100; it.makeCopyable() } }.lparams(width = dip(0)) { weight = 3f }
                                    }

                                    tableRow {
                                        textView("Stav") { typeface = Typeface.DEFAULT_BOLD }
                                        textView(when {
                                            assetsAdapter.list[i].color == Color.parseColor("#ff0000") -> "K vyřazení"
                                            assetsAdapter.list[i].color == Color.parseColor("#00ff00") -> "Volný"
                                            else -> "Používáno"
                                        }) {
                                            textColor = assetsAdapter.list[i].color
                                        }
                                    }

                                    tableRow {
                                        textView("Uživatel") {
                                            typeface = Typeface.DEFAULT_BOLD
                                            rightPadding = dip(16)
                                        }
                                        textView(assetsAdapter.list[i].user) { makeCopyable() }
                                    }
                                }
                            }

                            // The asset number must have the form a/b-c with integer parts, or
                            // toInt or the index lookups throw when the row is tapped. For
                            // example, "12/345-6" gives id1 = 12 (before "/"), id2 = 345 (between
                            // "/" and "-") and id3 = 6 (after "-").
                            val id1 = assetsAdapter.list[i].number.split("/")[0].toInt()
                            val id2 = assetsAdapter.list[i].number.split("/")[1].split("-")[0].toInt()
                            val id3 = assetsAdapter.list[i].number.split("-")[1].toInt()
                            neutralPressed("ZAVŘÍT") {}
                            // Opens a browser on an address built from id1, id2 and id3 joined by
                            // hyphens.
                            positiveButton("IS") {
                                browse("https://is.provider.example/majetek/$id1-$id2-$id3/")
                            }
                        }.show()
                    }
                }.lparams(width = matchParent, height = WRAP_CONTENT)
            }
        }
    }


    class AssetsAdapter : BaseAdapter() {

        /**
         * Replaced as a whole by the place setter. Callers must call notifyDataSetChanged after
         * assigning it.
         */
        var list: ArrayList<Asset> = ArrayList()

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        /**
         * Every row reports id 0, so the id passed to the item click listener is never used to
         * identify the asset; the position is used instead.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * convertView is ignored, and a new row layout is inflated on every call. parent must be
         * non-null because its context builds the row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return with(parent!!.context) {
                return UI {
                    linearLayout {
                        lparams(width = matchParent, height = dip(36))
                        gravity = Gravity.CENTER_VERTICAL
                        padding = dip(4)

                        textView(list[position].number).lparams(width = dip(60), height = WRAP_CONTENT)
                        textView { backgroundColor = list[position].color }.lparams(width = dip(12), height = matchParent)
                        relativeLayout {

                            // Only the first 30 characters of the name are shown. A 45-character
                            // name shows characters 0 to 29, while a name of 30 characters or
                            // fewer is shown whole.
                            textView { text = list[position].name.substring(0, min(30, list[position].name.length)); leftPadding = dip(8) }
                            textView { text = list[position].user; rightPadding = dip(8) }.lparams { addRule(RelativeLayout.ALIGN_PARENT_RIGHT) }

                        }
                    }
                }.view
            }
        }


    }

}
