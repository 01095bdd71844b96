/*
 * Shows the applicants of the place held by PlaceHolder as a list inside a fragment, and opens a
 * dialog with one applicant's details when a row is tapped. Each onCreateView builds a new
 * ApplicantView, which registers a listener with PlaceHolder as it is constructed. Each call of
 * that listener, and each createView, assigns PlaceHolder.place to the view's place property,
 * whose setter hands the applicant list to ApplicantAdapter and has the list redraw. onDestroyView
 * unregisters that same listener, so every created view is paired with that call.
 */
package net.ralnevo.mapa.details.fragments

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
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
import net.ralnevo.mapa.details.model.Applicant
import net.ralnevo.mapa.details.model.Place
import org.jetbrains.anko.*

class ApplicantFragment : Fragment() {
    // Holds the current view so onDestroyView can unregister the exact listener instance that view
    // registered; null before onCreateView and after onDestroyView.
    private var applicantView: ApplicantView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Constructing ApplicantView registers its listener with PlaceHolder in init, before any
        // layout exists.
        val view = ApplicantView()
        applicantView = view
        // The layout is built in code through Anko rather than inflated from XML; the inflater
        // only supplies the context.
        return view.createView(AnkoContext.create(inflater.context, this@ApplicantFragment))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The destroyed view stops listening, so PlaceHolder no longer keeps it.
        applicantView?.let { PlaceHolder.unregisterListener(it.listener) }
        applicantView = null
    }

    // Anko component that owns the adapter and the PlaceHolder subscription; one instance is made
    // per created fragment view.
    class ApplicantView : AnkoComponent<ApplicantFragment> {
        private val applicantAdapter: ApplicantAdapter = ApplicantAdapter()

        /**
         * The initializer writes PlaceHolder.place straight into the backing field without running
         * the setter, so the adapter stays empty until createView or the listener assigns the
         * property.
         */
        var place: Place? = PlaceHolder.place
            set(place) {
                // A null place yields an empty list, so the adapter shows no rows instead of
                // failing.
                val applicantList = place?.applicants ?: ArrayList<Applicant>()
                applicantAdapter.list = applicantList
                // notifyDataSetChanged makes the ListView ask getCount and getView again for the
                // new list.
                applicantAdapter.notifyDataSetChanged()
                field = place
            }

        /**
         * Kept as a val so the same function instance reaches both registerListener and
         * unregisterListener; a new lambda would not match on removal.
         */
        val listener: () -> Unit = {
            place = PlaceHolder.place
        }

        init {
            PlaceHolder.registerListener(listener)
        }

        override fun createView(ui: AnkoContext<ApplicantFragment>) = with(ui){
            // Assigned again here so the setter runs and fills the adapter with the place that is
            // current when the layout is built.
            place = PlaceHolder.place
            linearLayout(R.style.AppTheme_RalnevoTable){
                backgroundColor = ContextCompat.getColor(context, R.color.ralnevo_table_background1)
                listView {
                    // Stopping parent interception on press keeps an enclosing scrolling container
                    // from taking the gesture away from the list, and release hands control back.
                    setOnTouchListener({ view: View?, motionEvent: MotionEvent? ->
                        val v = view!!.parent
                        when (motionEvent!!.action) {
                            MotionEvent.ACTION_DOWN -> {
                                // Disallow the parent to intercept touch events.
                                v.requestDisallowInterceptTouchEvent(true)
                            }
                            MotionEvent.ACTION_UP ->
                                // Allow the parent to intercept touch events.
                                v.requestDisallowInterceptTouchEvent(false)

                        }

                        // Handle ListView touch events.
                        view.onTouchEvent(motionEvent)
                        // Returning true marks the event as consumed, since the ListView already
                        // received it through the onTouchEvent call above.
                        true
                    })

                    adapter = applicantAdapter

                    // The applicant at position i is taken when the dialog opens, so its fields and
                    // buttons keep to it even if the place changes meanwhile.
                    setOnItemClickListener {
                        adapterView, view, i, l ->
                        val applicant = applicantAdapter.list[i]
                        // A new dialog is built on every click, with a table of label and value
                        // rows as its custom body.
                        ui.ctx.alert {
                            customView {
                                tableLayout(R.style.AppTheme_RalnevoTable) {
                                    isStretchAllColumns = true
                                    // dip converts density-independent pixels to pixels for the
                                    // current screen, so the padding looks the same on every
                                    // density.
                                    padding = dip(24)
                                    tableRow{
                                        textView {
                                            typeface = Typeface.DEFAULT_BOLD
                                            text = "Nick"
                                        }

                                        textView {
                                            makeCopyable()
                                            text = applicantAdapter.list[i].nick
                                        }
                                    }

                                    tableRow{
                                        textView {
                                            typeface = Typeface.DEFAULT_BOLD
                                            text = "Jméno"
                                        }
                                        textView {
                                            makeCopyable()
                                            text = applicantAdapter.list[i].name
                                        }
                                    }

                                    tableRow{
                                        textView {
                                            typeface = Typeface.DEFAULT_BOLD
                                            text = "Adresa"
                                        }
                                        textView {
                                            makeCopyable()
                                            text = applicantAdapter.list[i].adresa
                                        }
                                    }

                                    tableRow{
                                        textView {
                                            typeface = Typeface.DEFAULT_BOLD
                                            text = "Stáří"
                                        }
                                        textView {
                                            // Age gets a "d" suffix, so an age of 5 reads "5d",
                                            // the same form the list rows use.
                                            text = applicantAdapter.list[i].age.toString() + "d"
                                        }
                                    }

                                    tableRow{
                                        textView {
                                            typeface = Typeface.DEFAULT_BOLD
                                            text = "Telefon"
                                        }
                                        textView {
                                            // A long press opens the dialer with the number
                                            // prefilled through a tel: URI; ACTION_DIAL only shows
                                            // the dialer and does not place the call.
                                            setOnLongClickListener (View.OnLongClickListener {
                                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+applicant.telefon))
                                                context.startActivity(intent)
                                                true
                                            })
                                            text = applicantAdapter.list[i].telefon
                                        }
                                    }

                                    tableRow{
                                        textView {
                                            typeface = Typeface.DEFAULT_BOLD
                                            text = "Přebráno"
                                        }

                                        textView {
                                            makeCopyable()
                                            text = applicantAdapter.list[i].user
                                        }
                                    }
                                }
                            }
                            // The neutral button only closes the dialog; its block adds nothing.
                            neutralPressed("ZAVŘÍT") {}
                            positiveButton("WEB") {
                                // The nick is appended to the query encoded, so nick "abc" ends
                                // the address with "f_nick=abc" and "a b" with "f_nick=a%20b".
                                val address = "https://web.provider.example/zajemci.do?f_nick=" + Uri.encode(applicant.nick)
                                // In Anko's browse, the false argument means no
                                // FLAG_ACTIVITY_NEW_TASK is added, so the browser opens on top of
                                // the current task.
                                ui.ctx.browse(address, false)
                            }
                        }.show()
                    }
                }
            }
        }
    }

    // Adapter over a plain list of applicants; in this code the list is only ever replaced as a
    // whole by ApplicantView's place setter.
    class ApplicantAdapter: BaseAdapter(){

        var list : ArrayList<Applicant> = ArrayList()

        /**
         * Builds a fresh row for position i: a 60dp age column, a 12dp colour strip, a 92dp nick
         * column, then a relative layout with the name at the left and the user pinned to the
         * right edge.
         */
        override fun getView(i: Int, v: View?, parent: ViewGroup?): View {
            // parent is required to be non-null here, since its context is used to build the row.
            val row: LinearLayout = parent!!.context.linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                textView {
                    text = list[i].age.toString() + "d"
                    layoutParams = LinearLayout.LayoutParams(dip(60), ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                textView {
                    // setBackgroundColor expects a packed ARGB int, so the stored colour is
                    // narrowed with toInt() before use.
                    setBackgroundColor(list[i].color.toInt())
                    layoutParams = LinearLayout.LayoutParams(dip(12), ViewGroup.LayoutParams.MATCH_PARENT)
                }

                textView {
                    text = list[i].nick
                    layoutParams = LinearLayout.LayoutParams(dip(92), ViewGroup.LayoutParams.WRAP_CONTENT)
                    leftPadding = dip(8)
                }

                linearLayout {
                    relativeLayout {
                        textView {
                            text = list[i].name
                        }

                        textView {
                            text = list[i].user
                            rightPadding = dip(8)
                            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.ALIGN_PARENT_RIGHT) }
                        }
                    }
                }
            }

            // Height is fixed at 36dp after the row is built, and it is padded 4dp on every side,
            // so rows stay uniform whatever their text.
            row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, row.context.dip(36))
            row.setPadding(row.context.dip(4), row.context.dip(4), row.context.dip(4), row.context.dip(4))
            return row
        }


        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            // The row count follows the current list, so an empty list shows no rows.
            return list.size
        }
    }

}
