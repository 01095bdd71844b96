/*
 * Shows the links of the current place as a list in a fragment, one row per link with its length,
 * a short technology label, a backbone mark and the other side. LinkView holds the Place read from
 * PlaceHolder, and each assignment to its place property pushes that place's links into
 * LinkAdapter and refreshes the list. A tap opens a dialog with the link's details and a button
 * that opens a web page for the link id. A long press asks SearchShit for the other address of the
 * link and hands its location to mapClickCallback. The callback must be set before onCreateView,
 * because LinkView copies it when it is built.
 */
package net.ralnevo.mapa.details.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.launch

import net.ralnevo.mapa.R
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.ui
import net.ralnevo.mapa.details.PlaceHolder
import net.ralnevo.mapa.details.makeCopyable
import net.ralnevo.mapa.details.model.Link
import net.ralnevo.mapa.details.model.Place
import net.ralnevo.mapa.search.SearchShit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.UI
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.browse
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.tableLayout
import org.jetbrains.anko.tableRow
import org.jetbrains.anko.textView

class LinkFragment : Fragment() {

    /**
     * Defaults to a no-op. It is passed to each new LinkView in onCreateView, so assigning it
     * later does not reach a LinkView that already exists.
     */
    var mapClickCallback : ((LatLng)->Unit) = {}

    /**
     * Null before the first onCreateView and after onDestroyView.
     */
    private var linkView: LinkView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every call builds a new LinkView, and each one registers its own listener with
        // PlaceHolder in its init block; onDestroyView unregisters it.
        linkView = LinkView(mapClickCallback)
        return linkView?.createView(AnkoContext.create(inflater.context,this,false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this the listener stays registered with PlaceHolder. Through LinkView it still
        // holds the adapter of the destroyed view.
        linkView?.let { PlaceHolder.unregisterListener(it.listener) }
        linkView = null
    }

    class LinkAdapter() : BaseAdapter(){
        /**
         * The place setter in LinkView replaces this list as a whole rather than changing it.
         * getView and the click handlers index it directly.
         */
        var list = ArrayList<Link>()

        override fun getItem(position: Int): Any {
            return list[position]
        }

        /**
         * Every row reports id 0, so the ids say nothing about which link a row holds.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return list.size
        }

        /**
         * Builds a new row on every call and ignores convertView. A null parent throws. Example:
         * length 120, tech "Ethernet 1Gbit" and backbone true give the cells "120m", "eth 1G" and
         * "Pát.", followed by second_side.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return parent!!.context.UI {
                linearLayout{
                    layoutParams = LinearLayout.LayoutParams(matchParent, dip(36))
                    padding = dip(4)
                    gravity = Gravity.CENTER_VERTICAL

                    // The fixed widths of 60, 72 and 32 dp line the columns up across rows. The
                    // last text takes whatever width is left.
                    textView("${list[position].length}m").lparams(){
                        width = dip(60)
                    }

                    textView(){
                        typeface = Typeface.DEFAULT_BOLD

                        // Short label for the link technology
                        when(list[position].tech){
                            "SVM 10,2GHz FD 20Mbit" -> {
                                text = "SVM 10G"
                            }
                            "Optické pojítko 10Mbit" -> {
                                text = "poj 10M"
                            }
                            "WiFi 2,4GHz 11g HD 54Mbit" -> {
                                text = "WiFi 11g"
                            }
                            "WiFi 2,4GHz 11b HD 11Mbit" -> {
                                text = "WiFi 11b"
                            }
                            "Optické vlákno 1Gbit" -> {
                                text = "opt 1G"
                            }
                            "Ethernet 100Mbit" -> {
                                text = "eth 100M"
                            }
                            "WiFi 5,8GHz" -> {
                                text = "WiFi 5G"
                            }
                            "Optické vlákno 100Mbit" -> {
                                text = "opt 100M"
                            }
                            "Optické pojítko 100Mbit" -> {
                                text = "poj 100M"
                            }
                            "Ethernet 10Mbit" -> {
                                text = "eth 10M"
                            }
                            "Ethernet 1Gbit" -> {
                                text = "eth 1G"
                            }
                            else ->{
                                text = "Jiné"
                            }

                        }


                    }.lparams(){
                        width = dip(72)
                    }

                    textView(){
                        // An empty text still fills the 32 dp column, so second_side stays aligned
                        // in rows that are not backbone.
                        text = if(list[position].backbone) "Pát." else ""
                    }.lparams(){
                        width = dip(32)

                    }
                    textView(list[position].second_side)
                }
            }.view
        }

    }
    class LinkView(var mapClickCallback: ((LatLng)->Unit)) : AnkoComponent<LinkFragment>{

        /**
         * Each LinkView has its own adapter, and a new one is made every time onCreateView runs.
         */
        val linkAdapter = LinkAdapter()

        /**
         * A property initializer does not run the custom setter, so the adapter stays empty until
         * createView assigns place again.
         */
        var place : Place? = PlaceHolder.place
            set(value) {
                // A null place gives an empty list, which clears the rows.
                linkAdapter.list = value?.links ?: ArrayList()
                linkAdapter.notifyDataSetChanged()
                field = value
            }

        /**
         * Each call reads PlaceHolder.place again and goes through the setter, which reloads the
         * adapter.
         */
        val listener: () -> Unit = {
            place = PlaceHolder.place
        }

        init {
            // The listener is registered while the object is being built. It is paired with the
            // unregister call in LinkFragment.onDestroyView.
            PlaceHolder.registerListener(listener)
        }

        override fun createView(_ui: AnkoContext<LinkFragment>): LinearLayout {
            // Assigning here runs the setter, which fills the adapter before the list is shown.
            place = PlaceHolder.place
            return with(_ui) {
                linearLayout(R.style.AppTheme_RalnevoTable){
                    lparams(matchParent, matchParent)
                    // Covers the whole fragment area behind the list.
                    backgroundColor = ContextCompat.getColor(context,R.color.ralnevo_table_background1)

                    listView(){
                        adapter = linkAdapter

                        // Keeps the parent from intercepting touches while the list is pressed
                        setOnTouchListener { v, event ->
                            val parent = v.parent
                            // Other actions, such as ACTION_MOVE, leave the flag as it was last
                            // set.
                            when (event.action) {
                                MotionEvent.ACTION_DOWN -> parent.requestDisallowInterceptTouchEvent(true)
                                MotionEvent.ACTION_UP -> parent.requestDisallowInterceptTouchEvent(false)
                            }
                            // Returning true skips the normal dispatch to the list. Calling
                            // onTouchEvent directly keeps its scrolling and item clicks working.
                            v.onTouchEvent(event)
                            true

                        }
                        setOnItemClickListener { adapterView, view, i, l ->
                            // Taken when the dialog opens, so the button opens the link shown.
                            val link = linkAdapter.list[i]
                            // The dialog is a two-column table of bold labels and values. Each
                            // value except the backbone flag can be copied.
                            alert {
                                customView {
                                    tableLayout(R.style.AppTheme_RalnevoTable){
                                        isStretchAllColumns = true
                                        padding = dip(24)
                                        tableRow(){

                                            textView("ID"){
                                                typeface = Typeface.DEFAULT_BOLD

                                            }
                                            textView(linkAdapter.list[i].id.toString()){
                                                makeCopyable()
                                            }
                                        }
                                        tableRow(){

                                            textView("Z"){
                                                typeface = Typeface.DEFAULT_BOLD

                                            }

                                            // The "from" side is the address of the place on
                                            // display, or empty when there is no place.
                                            textView(place?.adresa ?: ""){
                                                makeCopyable()
                                            }
                                        }
                                        tableRow(){

                                            textView("Do"){
                                                typeface = Typeface.DEFAULT_BOLD

                                            }

                                            textView(linkAdapter.list[i].second_side){
                                                makeCopyable()
                                            }
                                        }

                                        tableRow(){

                                            textView("Délka"){
                                                typeface = Typeface.DEFAULT_BOLD

                                            }

                                            textView("${linkAdapter.list[i].length}m"){
                                                makeCopyable()
                                            }
                                        }

                                        tableRow(){

                                            textView("Technologie"){
                                                typeface = Typeface.DEFAULT_BOLD

                                            }

                                            textView(linkAdapter.list[i].tech){
                                                makeCopyable()
                                            }
                                        }

                                        tableRow(){

                                            textView("Páteř"){
                                                typeface = Typeface.DEFAULT_BOLD

                                            }

                                            // Shows the backbone flag as "Ano" or "Ne" instead of
                                            // true or false.
                                            textView(if(linkAdapter.list[i].backbone) "Ano" else "Ne")
                                        }
                                    }

                                }
                                // The neutral button only closes the dialog.
                                neutralPressed("ZAVŘÍT") {
                                }
                                positiveButton("IS") {
                                    // Opens the link's page in a browser, using the id of the link
                                    // captured when the dialog was built.
                                    this@with.ctx.browse("https://is.isp.example/spoje/${link.id}/")
                                }
                            }.show()
                        }

                        setOnItemLongClickListener { adapterView, view, i, l ->
                            // Read here on the main thread, so the link and place are the pressed ones.
                            val linkId = linkAdapter.list[i].id
                            // This local copy shadows the property, so a later change of place
                            // does not affect the lookup already started.
                            val place = place
                            bg.launch {
                                place?.let { place ->
                                    with(SearchShit) {
                                        // The address id returned here is compared with -1. That
                                        // value skips the location lookup, and nothing happens on
                                        // the map.
                                        val addressId = findSecondAdressInLink(linkId, place.id)

                                        if (addressId != -1)
                                            // The location found for the address is passed to
                                            // mapClickCallback inside ui.launch.
                                            addressIdToLoc(addressId) { location ->
                                                ui.launch {
                                                    mapClickCallback(location)
                                                }
                                            }
                                    }
                                }
                            }
                            // Returning true consumes the long press, so no item click and no
                            // details dialog follow it.
                            true
                        }

                    }.lparams(){
                        // The list takes the full width of the layout.
                        width = matchParent
                    }



                }
            }
        }
    }
}
