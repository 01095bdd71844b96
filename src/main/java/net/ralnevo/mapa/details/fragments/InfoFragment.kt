/*
 * Shows the details of one place as a two-column table of labels and values, built in code with
 * the Anko layout DSL, plus a button that opens the place's page in a browser. Each onCreateView
 * makes a new InfoView, which registers a listener with PlaceHolder as soon as it is constructed.
 * Whenever that listener fires, it copies PlaceHolder.place into the view's place property, and
 * the property's setter rewrites every value cell. createView must build the cells before the
 * first fill. onDestroyView unregisters the same listener so that PlaceHolder drops the old view.
 */
package net.ralnevo.mapa.details.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.ralnevo.mapa.R
import net.ralnevo.mapa.details.makeCopyable
import net.ralnevo.mapa.details.PlaceHolder
import net.ralnevo.mapa.details.model.Place

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.browse
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.tableLayout
import org.jetbrains.anko.tableRow
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class InfoFragment: Fragment() {
    /**
     * Holds the component of the current view so that onDestroyView can reach its listener. It is
     * null while no view exists.
     */
    private var infoView: InfoView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new component per view, so a recreated view never reuses cells from a destroyed one.
        // Its init block has already registered the listener by the time it is stored.
        val view = InfoView()
        infoView = view
        return view.createView(AnkoContext.create(inflater.context, this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The destroyed view stops listening, so PlaceHolder no longer keeps it.
        infoView?.let { PlaceHolder.unregisterListener(it.listener) }
        // Dropping the reference lets the destroyed cells be collected, and the let above is
        // skipped if the view is destroyed again without being recreated.
        infoView = null
    }

    private fun Int.toStringEmpty(): String {
        return if (this == 0) "" else this.toString()
    }

    private fun Float.toStringEmpty(): String = if(this == 0f) "" else this.toString()

    /**
     * Keeps references to the value cells so that setting place can refresh them in place without
     * rebuilding the table.
     */
    class InfoView: AnkoComponent<InfoFragment> {
        // Each cell field stays null until createView assigns it. The place setter writes through
        // safe calls, so a place that arrives before the table exists is stored without touching
        // any widget.
        var drahota: TextView? = null
        var idcko: TextView? = null
        var gps: TextView? = null
        var adresa: TextView? = null
        var is_button: Button? = null
        var izkabel: TextView? = null
        var note: TextView? = null
        var sea_level: TextView? = null
        var importance: TextView? = null
        var throughput: TextView? = null
        var majetek: TextView? = null
        var najem: TextView? = null

        // The initializer stores PlaceHolder.place straight into the backing field without running
        // the setter, so nothing is drawn from it. The cells are first filled when createView
        // assigns place again.
        var place: Place? = PlaceHolder.place
            set(value) {
                // A null place leaves the cells showing the previous values but is still stored
                // below, so the button then does nothing.
                if(value != null) {
                    adresa?.text = value.adresa
                    idcko?.text = value.id.toString()
                    note?.text = value.note
                    izkabel?.text = if (value.iz_cable) "Ano" else "Ne"
                    // With lat 50.1 and long 14.4 this cell reads "50.1 N, 14.4 E".
                    gps?.text = "${value.lat} N, ${value.long} E"
                    // A sea level of 312 shows "312 m". Zero or below leaves the cell empty.
                    sea_level?.text = if (value.sea_level > 0) "${value.sea_level} m" else ""
                    importance?.text = value.importance.toString()
                    drahota?.text = value.price.toString()
                    throughput?.text = value.throughput.toString()
                    majetek?.text = value.assets_value.toString()
                    najem?.text = value.rent
                }
                field = value
            }

        // Reads PlaceHolder.place itself rather than taking an argument. Because it is a single
        // val, the instance registered in init is the same one that onDestroyView unregisters.
        val listener: () -> Unit = {
            place = PlaceHolder.place
        }

        init {
            // Runs during construction, before any cell exists. A notification arriving before
            // createView therefore only updates the stored place.
            PlaceHolder.registerListener(listener)
        }

        // Returns the outer scrollView, so a long note can scroll.
        override fun createView(ui: AnkoContext<InfoFragment>) = with(ui) {
            scrollView {
                val tableBackground = ContextCompat.getColor(context, R.color.ralnevo_table_background1)
                val accentColor = ContextCompat.getColor(context, R.color.ralnevo_brown_light)

                backgroundColor = tableBackground
                tableLayout(R.style.AppTheme_RalnevoTable) {

                    // Lets the label column and the value column share the full table width.
                    isStretchAllColumns = true

                    padding = dip(8)

                    backgroundColor = tableBackground

                    tableRow {
                        textView("ID") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        idcko = textView {
                            makeCopyable()
                        }
                    }
                    tableRow {
                        textView("Adresa") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        adresa = textView {
                            makeCopyable()
                        }
                    }
                    tableRow {
                        textView("IZ (kabel)") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        izkabel = textView {
                            makeCopyable()
                        }
                    }

                    // Multi-line note takes the remaining row width
                    tableRow {
                        textView("Poznámka") {
                            typeface = Typeface.DEFAULT_BOLD
                        }.lparams(width = wrapContent, height = wrapContent) { weight = 0f }
                        note = textView {
                            // Together with maxLines 100, lets a long note wrap onto many lines
                            // instead of being cut to one.
                            singleLine = false
                            maxLines = 100
                            makeCopyable()
                        }.lparams(width = dip(0), height = wrapContent) { weight = 1f }
                    }.lparams(width = matchParent, height = wrapContent)

                    // Divider line
                    tableRow {
                        // A divider is two empty 1dp-high cells in the accent colour, one per
                        // column, so the line spans the table. The row padding adds 4dp of space
                        // above and below it.
                        textView {
                            backgroundColor = accentColor
                        }.lparams(width = matchParent, height = dip(1))
                        textView {
                            backgroundColor = accentColor
                        }.lparams(width = matchParent, height = dip(1))
                        topPadding = dip(4)
                        bottomPadding = dip(4)
                    }

                    tableRow {
                        textView("GPS") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        gps = textView {
                            makeCopyable()
                        }
                    }
                    tableRow {
                        textView("Nadm. výška") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        sea_level = textView {
                            makeCopyable()
                        }
                    }

                    tableRow {
                        textView("Důležitost") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        importance = textView {
                            makeCopyable()
                        }
                    }

                    tableRow {
                        textView("Drahota") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        drahota = textView {
                            makeCopyable()
                        }
                    }

                    tableRow {
                        textView("Průtok") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        throughput = textView {
                            makeCopyable()
                        }
                    }
                    tableRow {
                        textView("Majetek") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        majetek = textView {
                            makeCopyable()
                        }
                    }
                    tableRow {
                        textView("Nájem") {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        najem = textView {
                            makeCopyable()
                        }
                    }

                    // Divider line
                    tableRow {
                        textView {
                            backgroundColor = accentColor
                        }.lparams(width = matchParent, height = dip(1))
                        textView {
                            backgroundColor = accentColor
                        }.lparams(width = matchParent, height = dip(1))
                        topPadding = dip(4)
                        bottomPadding = dip(4)
                    }


                    tableRow {
                        // Width 0 with weight 1 makes the button fill its row.
                        is_button = button("Více informací / IS") {

                        }.lparams(width = 0, height = wrapContent) { weight = 1f }
                    }.lparams(width = matchParent, height = wrapContent)
                }
                // Runs only after every cell has been assigned, so the setter now fills them all
                // with the current place. The label qualifies the property of the component, not
                // anything on the scroll view.
                this@InfoView.place = PlaceHolder.place
                // Reads place at click time, so the page opened belongs to the most recently shown
                // place. A click while place is null does nothing.
                is_button?.setOnClickListener {
                    val pl = place
                    if(pl != null) {
                        // The place id forms the last path segment, followed by a trailing slash,
                        // so id 42 ends the address with "/42/".
                        val posturl = "https://is.network.example/adresy/${pl.id}/"
                        browse(posturl)
                    }
                }
            }
        }
    }
}
