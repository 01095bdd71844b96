/*
 * Shows a dialog of map layer checkboxes and passes the edited selection to a callback. showDialog
 * builds the alert on the bg coroutine scope, attaches a list backed by LayersAdapter, then shows
 * it on the ui scope. The adapter edits the shared Layers object in place, so the dialog saves a
 * string snapshot first and restores it on close or cancel. Its changed flag decides whether OK
 * calls runAfter.
 */
package net.ralnevo.mapa.layers

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.core.content.ContextCompat

import kotlinx.coroutines.launch

import net.ralnevo.mapa.R
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.ui
import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.layers.model.Layers.INDEX
import net.ralnevo.mapa.user.AccountManager

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class LayersDialog private constructor(){

    companion object {
        /**
         * With no arguments it edits a fresh default Layers and does nothing on OK.
         */
        fun showDialog(ctx: Context, layers: Layers = Layers(), runAfter: (Layers) -> Unit = {}) {
            val adapter = LayersAdapter(layers)
            // Checkbox clicks change the caller's layers object straight away, so this snapshot is
            // what the close and cancel paths use to undo them.
            val backup = layers.toString()
            bg.launch {
                val builder = ctx.alert {
                    title = "Vrstvy mapy"
                    positiveButton("OK", {
                        // Passes adapter.layers rather than layers, because the neutral button may
                        // have swapped in a new Layers object.
                        if (adapter.changed) runAfter(adapter.layers)
                    })
                    // The empty handler only creates the button. Its real handler is set after
                    // show(), since AlertDialog dismisses on any click handled through the
                    // builder.
                    neutralPressed("DEFAULT") {}
                    negativeButton("ZAVŘÍT") { layers.fromString(backup) }
                    onCancelled { layers.fromString(backup) }
                    ui.launch {
                        customView {
                            verticalLayout(theme = R.style.AppTheme_RalnevoTable) {
                                topPadding = dip(16)
                                listView {
                                    this.adapter = adapter
                                }
                            }
                        }
                    }
                }
                ui.launch {
                    val di = builder.show() as AlertDialog
                    // Replace the neutral button's handler so that resetting to defaults keeps the dialog open
                    di.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                        adapter.layers = Layers()
                        adapter.notifyDataSetChanged()
                        adapter.changed = true
                    }
                }
            }
        }
    }

    /**
     * Builds each row from scratch and ignores the recycled view v. The list therefore always
     * reflects the current layers values after notifyDataSetChanged().
     */
    private class LayersAdapter(var layers: Layers) : BaseAdapter() {
        var changed = false
        override fun getCount(): Int {

            // Unprivileged users get one row per true entry in Layers.Bfu, for example three rows
            // for [true, false, true, true].
            if(AccountManager.isUnprivileged()) {
                return Layers.Bfu.filter{ it }.size
            } else {
                return layers.layers.size
            }
        }

        /**
         * Returns the row's Boolean checked state, and for unprivileged users it looks it up by
         * row position, not by mapped layer index.
         */
        override fun getItem(position: Int): Any {
            return layers.layers[position]
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }

        override fun getView(index: Int, v: View?, parent: ViewGroup?): View {
            val ctx = parent!!.context
            var j = index
            // Unprivileged users only see the layers allowed in bfu, so map the row index to the layer index
            if(AccountManager.isUnprivileged()) {
                // Row 0 maps to layer 0 unconditionally. Each further row moves j to the next true
                // Bfu entry, stopping at the last index. With Bfu [true, false, true, true], index
                // 2 goes 0→1→2, then 3, so j=3.
                j = 0
                for(ii in 0..index-1) {
                    do { j++ } while(j < Layers.Bfu.size-1 && !Layers.Bfu[j])
                }
            }
            // A non-null Cats entry puts a category header strip above this row's checkbox.
            val isCat = Layers.Cats[j] != null
            return ctx.verticalLayout {
                var color = R.color.ralnevo_table_text
                if(isCat) {
                    linearLayout {
                        textView(Layers.Cats[j]!!.toUpperCase()) {
                            textColor = ContextCompat.getColor(this.context,R.color.ralnevo_table_background1)
                            backgroundColor = ContextCompat.getColor(this.context,R.color.ralnevo_table_text)
                        }.lparams(wrapContent, wrapContent)
                        background = ColorDrawable(ContextCompat.getColor(context, R.color.ralnevo_table_text))
                        padding = dip(2)
                        leftPadding = dip(16)
                    }.lparams(matchParent, wrapContent)
                }
                verticalLayout {
                    checkBox(Layers.NAMES[j]) {
                        isChecked = layers.layers[j]
                        isEnabled = !isDisabled(j)
                        // Disabled rows use the disabled text colour; other rows use the default
                        // table text colour.
                        textColor = ContextCompat.getColor(this.context,if(isDisabled(j)) R.color.ralnevo_table_text_disabled else color)
                        setOnCheckedChangeListener { _, b ->
                            // Enabling a layer switches off the layers it cannot be combined with
                            if(b) {
                                // The checked index picks which other layers are cleared.
                                // zajemciMoji and zajemciVsichni exclude each other, and so do
                                // hybrydniMapa and satelitniMapa. availability excludes all seven
                                // layers listed below it.
                                when (j) {
                                    INDEX.zajemciMoji.ordinal -> layers.layers[INDEX.zajemciVsichni.ordinal] = false
                                    INDEX.zajemciVsichni.ordinal -> layers.layers[INDEX.zajemciMoji.ordinal] = false
                                    INDEX.availability.ordinal -> {
                                        layers.layers[INDEX.najemPrutok.ordinal] = false
                                        layers.layers[INDEX.najem.ordinal] = false
                                        layers.layers[INDEX.drahota.ordinal] = false
                                        layers.layers[INDEX.neplatici.ordinal] = false
                                        layers.layers[INDEX.smazani.ordinal] = false
                                        layers.layers[INDEX.podepsane.ordinal] = false
                                        layers.layers[INDEX.nepodepsane.ordinal] = false
                                    }
                                    INDEX.najemPrutok.ordinal, INDEX.najem.ordinal, INDEX.drahota.ordinal,
                                    INDEX.neplatici.ordinal, INDEX.smazani.ordinal, INDEX.podepsane.ordinal,
                                    INDEX.nepodepsane.ordinal -> layers.layers[INDEX.availability.ordinal] = false
                                    INDEX.hybrydniMapa.ordinal ->
                                        layers.layers[INDEX.satelitniMapa.ordinal] = false
                                    INDEX.satelitniMapa.ordinal ->
                                        layers.layers[INDEX.hybrydniMapa.ordinal] = false
                                }
                            }
                            // Runs after the exclusions, so the clicked layer keeps its new value
                            // even if a rule above touched it.
                            layers.layers[j] = b
                            changed = true
                            // Redraws every row so checkboxes cleared by the exclusion rules show
                            // as unchecked.
                            notifyDataSetChanged()
                        }
                    }.lparams(matchParent,wrapContent)
                    padding = dip(4)
                }.lparams(matchParent,dip(36))
            }
        }

        /**
         * The zajemciMoji, zajemciFree and zajemciVsichni layers are locked while
         * AccountManager.accountEnabled() is false. Other layers are never locked.
         */
        fun isDisabled(i : Int) = !AccountManager.accountEnabled() && (i==INDEX.zajemciMoji.ordinal || i==INDEX.zajemciFree.ordinal || i==INDEX.zajemciVsichni.ordinal)
    }
}
