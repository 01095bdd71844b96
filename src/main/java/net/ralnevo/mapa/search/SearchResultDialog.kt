/*
 * Shows search results in an alert dialog and reports the user's choice through a callback.
 * showDialog wraps the results in an adapter, builds the dialog inside the bg scope and adds its
 * list view inside the ui scope, then shows the dialog from the ui scope. The neutral button
 * switches the rows between nick/DNS and device user name, and the dialog stays open. Choosing a
 * row closes the dialog and passes that result's address_id to runAfter, while the back button
 * passes -1.
 */
package net.ralnevo.mapa.search

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import kotlinx.coroutines.launch
import net.ralnevo.mapa.R
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.search.model.SearchResult
import net.ralnevo.mapa.ui
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

class SearchResultDialog private constructor(){

    /**
     * Serves the list rows, and users narrows the id column.
     */
    private class SearchResultAdapter(var results: List<SearchResult> , val users:Boolean) : BaseAdapter()
    {
        override fun getItem (position: Int): Any =
            results[position]
        override fun getItemId(position: Int): Long = 0
        override fun getCount(): Int = results.size

        // 0 shows nick/DNS, 1 shows the device user name
        var mode = 0
        /**
         * Flips between 0 and 1 and redraws the rows, so getView reads the other name field.
         */
        fun changeMode()
        {
            mode = if(mode==0)1 else 0
            notifyDataSetChanged()
        }

        /**
         * Builds a new row on each call: the id_ip column, then a relative layout with the name on
         * the left and the first address part pinned right.
         */
        override fun getView (index: Int, convertView: View?, parent: ViewGroup?): View {
            val row = parent!!.context.linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                textView(results[index].id_ip)
                {
                    // The id column is 60 dp wide for user lists and 120 dp otherwise.
                    layoutParams = LinearLayout.LayoutParams(dip(if(users)60 else 120),ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                linearLayout {

                    relativeLayout {
                        textView (
                            when(mode){
                                0 -> results[index].nick_dns
                                1 -> results[index].name_devuser
                                else -> ""
                            }
                        ){
                            leftPadding = dip(8)
                        }

                        // Keeps only the text before the first comma, so "Main St 5, Town" shows
                        // as "Main St 5", and an address without a comma shows whole.
                        textView(results[index].address.split(",").first().trim())
                        {
                            rightPadding = dip(8)
                        }.lparams(width=  ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT)
                        {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                    }

                }

            }
            row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,row.dip(36))
            row.setPadding(row.dip(4),row.dip(4),row.dip(4),row.dip(4) )
            return row
        }
    }

    companion object {

        fun showDialog(ctx: Context, searchResults: List<SearchResult>, users: Boolean, runAfter:(value:Int)->Unit = {}){
            val adapter = SearchResultAdapter(searchResults,users)
            // Set when the list view is built in the ui scope, so item clicks are wired only if
            // that has happened before the later ui launch reads it.
            var lv: ListView? = null
            bg.launch {
                val builder = ctx.alert {
                    title = "Výsledky Hledání"
                    positiveButton("ZAVŘÍT") { }
                    neutralPressed("ZMĚNIT ZOBRAZENÍ") { }
                    negativeButton("ZPĚT") {
                        runAfter(-1)
                    }
                    onCancelled {  }
                    ui.launch {


                        customView {
                            verticalLayout(R.style.AppTheme_RalnevoTable) {
                                topPadding = dip(16)
                                lv = listView {
                                    this.adapter = adapter
                                }
                            }
                        }
                    }
                }
                ui.launch {
                    // Setting the neutral button's listener after show replaces the dialog's
                    // default handler, so changing the view does not close the dialog.
                    val alertDialog = builder.show() as AlertDialog
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setOnClickListener {
                            adapter.changeMode()
                        }
                    lv?.setOnItemClickListener { parent, view, position, id ->
                        alertDialog.cancel()
                        // position indexes searchResults directly because the adapter holds that
                        // same list.
                        runAfter(searchResults[position].address_id)
                    }
                }
            }

        }
    }
}
