/*
 * Shows the users of the place held by PlaceHolder as a list in a fragment, and opens a detail
 * dialog when a row is tapped. UserFragment builds a new UserView on each view creation. UserView
 * registers a listener with PlaceHolder when it is constructed, and the fragment unregisters that
 * listener in onDestroyView. Each time the listener fires, UserView reassigns its place, which
 * pushes that place's users into UserAdapter and asks the list to redraw. UserAdapter builds each
 * row in one of two column layouts, and a long press switches between them.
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
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.ralnevo.mapa.R
import net.ralnevo.mapa.details.PlaceHolder
import net.ralnevo.mapa.details.makeCopyable
import net.ralnevo.mapa.details.model.Place
import net.ralnevo.mapa.details.model.User

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.browse
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.tableLayout
import org.jetbrains.anko.tableRow
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class UserFragment : Fragment() {
    /**
     * Set only between onCreateView and onDestroyView, so that onDestroyView can reach the same
     * listener that was registered.
     */
    private var userView: UserView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new UserView registers a new listener in its init block, and each one is matched by
        // the unregister call in onDestroyView.
        userView = UserView()
        // Passing false means Anko does not attach the layout to a parent, because the fragment
        // manager adds the returned view itself.
        return userView?.createView(AnkoContext.create(inflater.context,this,false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The destroyed view stops listening, so PlaceHolder no longer keeps it.
        userView?.let { PlaceHolder.unregisterListener(it.listener) }
        userView = null
    }



    /**
     * Builds the list layout and keeps the adapter in step with PlaceHolder. Construction
     * registers the listener, and createView loads the current place.
     */
    class UserView : AnkoComponent<UserFragment>{

        val userAdapter:UserAdapter
        /**
         * Reads PlaceHolder.place itself instead of taking an argument. It assigns through the
         * setter below, so a change to the place reaches the adapter.
         */
        val listener: () -> Unit = { place = PlaceHolder.place }

        init {
            userAdapter = UserAdapter()
            PlaceHolder.registerListener(listener)
        }

        /**
         * A property initializer writes the backing field directly and skips the setter. The
         * adapter list therefore stays empty until createView assigns place again.
         */
        var place : Place? = PlaceHolder.place
            set(value) {
                // A null place, or a place with null users, gives an empty list. The list is
                // replaced before the redraw request, so the redraw sees the new users.
                userAdapter.list = value?.users ?: ArrayList()

                userAdapter.notifyDataSetChanged()
                field = value
            }

        override fun createView(ui: AnkoContext<UserFragment>): LinearLayout = with(ui){
            // Assigns through the setter so that the adapter holds the current users before the
            // list is first drawn.
            place = PlaceHolder.place
            linearLayout(R.style.AppTheme_RalnevoTable) {
                backgroundColor = ContextCompat.getColor(context, R.color.ralnevo_table_background1)
                listView {
                    setAdapter(userAdapter)
                    // Keep the parent from intercepting the gesture while the list is being touched
                    setOnTouchListener { view, motionEvent ->
                        val action = motionEvent.action
                        when (action) {
                            MotionEvent.ACTION_DOWN -> view.parent.requestDisallowInterceptTouchEvent(true)
                            MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
                        }
                        // Hands the event on to the list's own handling, so scrolling and item
                        // clicks keep working. Returning true marks the event as consumed.
                        view.onTouchEvent(motionEvent)
                        true
                    }
                    setOnItemClickListener { parent, view, position, id ->
                            // The user is taken when the dialog opens, so the button opens the
                            // user shown even if the place changes meanwhile.
                            val user = userAdapter.list[position]
                            this@with.ctx.alert {
                                positiveButton("IS") {
                                    this@with.ctx.browse("https://is.provider.example/uzivatele/${user.id}/")
                                }
                                neutralPressed("ZAVŘÍT") {

                                }
                                customView {
                                    tableLayout(R.style.AppTheme_RalnevoTable) {
                                        setStretchAllColumns(true)
                                        padding = dip(24)
                                        tableRow {
                                            textView("ID") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                makeCopyable()
                                                text = userAdapter.list[position].id.toString()
                                            }
                                        }
                                        tableRow {
                                            textView("Nick") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                makeCopyable()
                                                text = userAdapter.list[position].nick
                                            }
                                        }
                                        tableRow {
                                            textView("Jméno") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                makeCopyable()
                                                text = userAdapter.list[position].name
                                            }
                                        }

                                        tableRow {
                                            textView("Adresa") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                // Keeps only the text before the first comma,
                                                // trimmed, so "Main 5, Town" gives "Main 5". split
                                                // always returns at least one element, so get(0) has
                                                // a value, and a null address gives an empty string.
                                                val adresa = place?.adresa?.split(",")?.get(0)?.trim() ?: ""
                                                makeCopyable()
                                                text = adresa
                                            }
                                        }
                                        tableRow {
                                            textView("Patro") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                makeCopyable()
                                                text = userAdapter.list[position].floor
                                            }
                                        }
                                        tableRow {
                                            textView("Byt") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                makeCopyable()
                                                text = userAdapter.list[position].flat
                                            }
                                        }
                                        tableRow {
                                            textView("Funkce") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView(userAdapter.list[position].role)
                                        }
                                        tableRow {
                                            textView("Správce") {
                                                typeface = Typeface.DEFAULT_BOLD
                                            }
                                            textView {
                                                makeCopyable()
                                                text = userAdapter.list[position].admin
                                            }
                                        }
                                    }
                                }
                            }.show()

                    }
                    // Switches the adapter between its two column layouts. Returning true consumes
                    // the long press, so the item click listener does not also fire.
                    setOnItemLongClickListener { parent, view, position, id ->

                        userAdapter.changeMode()
                        true

                    }
                }
            }
        }
    }

    /**
     * Supplies one row per User in list. getView reads list[position] directly, so list must not
     * shrink between getCount and getView without a notifyDataSetChanged call.
     */
    class UserAdapter : BaseAdapter() {

        var list = ArrayList<User>()
        /**
         * Value 0 shows the id and color-strip columns, and value 1 shows the admin column
         * instead. changeMode moves only between these two values, but setMode stores any int, and
         * any other value shows neither column.
         */
        private var mode : Int = 0

        fun getMode(): Int {
            return mode
        }

        fun setMode(mode: Int) {
            this.mode = mode
        }

        /**
         * Takes at most two characters of each part. Floor "12" with flat "105" gives "12|10", an
         * empty floor with flat "7" gives "--|7", floor "3" with an empty flat gives "3", and both
         * empty give "".
         */
        private fun formatFloorFlat(floor: String, flat: String): String {
            return when {
                floor.isEmpty() -> if (flat.isEmpty()) "" else "--|${flat.take(2)}"
                flat.isEmpty() -> floor.take(2)
                else -> "${floor.take(2)}|${flat.take(2)}"
            }
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }



        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Relies on a non-null parent to get a context. A fresh row is built on every call,
            // and convertView is not read.
            return parent!!.context.linearLayout{
                gravity = Gravity.CENTER_VERTICAL
                // Both mode-0 cells are tested separately. The second cell, 12dp wide and matching
                // the row height, serves only as a strip filled with the user's color.
                if (mode==0) textView("#${list[position].id}") {
                    layoutParams = LinearLayout.LayoutParams(context.dip(60),
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                if (mode==0) textView {
                    setBackgroundColor(list[position].color)
                    layoutParams = LinearLayout.LayoutParams(context.dip(12),
                            ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // Takes the place of the mode-0 id and color columns with a wider 72dp admin
                // column. The floor and flat column that follows therefore lines up within each
                // mode.
                if (mode==1) {
                    textView(list[position].admin) {
                        layoutParams = LinearLayout.LayoutParams(context.dip(72),
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                }
                textView(formatFloorFlat(list[position].floor, list[position].flat)) {
                    leftPadding = context.dip(8)
                    layoutParams = LinearLayout.LayoutParams(context.dip(48),
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                linearLayout {
                    relativeLayout {
                        textView(list[position].nick) {
                            leftPadding = context.dip(8)
                            // Every role except "domácnost" is drawn bold.
                            typeface = if (list[position].role=="domácnost")
                                Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                            // Any role not listed falls back to the same color as "domácnost", so
                            // an unknown role looks like a household row apart from its bold
                            // weight.
                            textColor = when (list[position].role) {
                                "domácnost" -> Color.parseColor("#5E2404")
                                "předseda" -> Color.parseColor("#0000ff")
                                "člen krk" -> Color.parseColor("#000000")
                                "nezisková organizace" -> Color.parseColor("#ff00ff")
                                "správní radní" -> Color.parseColor("#000080")
                                "technický radní" -> Color.parseColor("#000080")
                                "ombudsman" -> Color.parseColor("#008000")
                                "správce" -> Color.parseColor("#008080")
                                else -> Color.parseColor("#5E2404")
                            }
                        }
                        textView(list[position].name) {
                            rightPadding = context.dip(8)
                        }.lparams {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                    }
                }
                // Every row has a fixed 36dp height, so a long nick or name cannot make a row
                // taller.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dip(36))
                val dpiPadding= context.dip(4)
                setPadding(dpiPadding,dpiPadding,dpiPadding,dpiPadding)

            }
        }

        override fun getCount(): Int {
            return list.size
        }

        fun changeMode() {
            // Any value other than 0, including one set through setMode, goes to 1. The redraw
            // request then rebuilds the visible rows in the new layout.
            mode = if (mode ==0) 1 else 0
            notifyDataSetChanged()

        }

    }
}
