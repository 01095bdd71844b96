/*
 * Shows a place's devices in a scrolling list and, while the fragment is both shown and selected,
 * pings their IPs every two seconds and colours each row by the reply. DeviceFragment owns a
 * DeviceView built with Anko, which follows PlaceHolder.place through a registered listener and
 * pushes that place's device list into DeviceAdapter, the builder of each row. hintShowed and
 * hintSelected record two flags, and processShowedSelectedStateChange starts the ping loop only
 * when both are true, stopping it otherwise. Ping replies arrive as text lines, are matched to
 * devices by IP and written into Device.ping before the adapter redraws. Tapping a row opens a
 * dialog with that device's details.
 */
package net.ralnevo.mapa.details.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.ralnevo.mapa.R
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.com.Loader
import net.ralnevo.mapa.com.UrlBuilder
import net.ralnevo.mapa.details.PlaceHolder
import net.ralnevo.mapa.details.makeCopyable
import net.ralnevo.mapa.details.model.Device
import net.ralnevo.mapa.details.model.Place
import org.jetbrains.anko.*

class DeviceFragment : Fragment() {

    // Null whenever no view exists; the hint methods reach it through ?. so hints arriving then
    // only update the flags.
    var deviceView: DeviceView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each new DeviceView registers its own PlaceHolder listener in its init block, and
        // onDestroyView removes it again.
        deviceView = DeviceView()
        val view = deviceView?.createView(AnkoContext.create(inflater.context, this, false))
        // Hints given before this view existed take effect now.
        processShowedSelectedStateChange()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The destroyed view stops pinging and listening, so nothing keeps it running.
        deviceView?.let {
            it.pingCoroutine?.cancel()
            PlaceHolder.unregisterListener(it.listener)
        }
        deviceView = null
    }

    class DeviceView : AnkoComponent<DeviceFragment> {
        /**
         * The running ping loop, replaced by each startPinging and cancelled by stopPinging or
         * onDestroyView.
         */
        var pingCoroutine: Job? =null
        val deviceAdapter = DeviceAdapter()

        /**
         * The initializer sets the backing field without running this setter, so the adapter stays
         * empty until createView or the listener assigns place; the setter uses an empty list when
         * the place or its devices are null.
         */
        var place: Place? = PlaceHolder.place
            set(value) {
                deviceAdapter.list = value?.devices ?: ArrayList()
                deviceAdapter.notifyDataSetChanged()
                field = value
            }
        private val myformat: SimpleDateFormat

        /**
         * Re-reading PlaceHolder.place on each call routes the new value through the place setter,
         * refreshing the adapter.
         */
        val listener: () -> Unit = {
            place = PlaceHolder.place
        }

        init {
            PlaceHolder.registerListener(listener)

            // Day, month and hour print without zero padding, while minutes and seconds take two
            // digits.
            val myFormatString = "d.M.y H:mm:ss"
            myformat = SimpleDateFormat(myFormatString, Locale.getDefault());
        }

        override fun createView(ui: AnkoContext<DeviceFragment>): LinearLayout {
            // Assigning here is what first fills the adapter, since the property initializer
            // skipped the setter.
            place = PlaceHolder.place
            return with(ui) {
                linearLayout(R.style.AppTheme_RalnevoTable) {
                    backgroundColor = ContextCompat.getColor(context, R.color.ralnevo_table_background1)
                    listView {
                        adapter = deviceAdapter
                        // keep the parent from stealing the list's scroll gestures
                        setOnTouchListener { v, event ->
                            val parent = v.parent
                            // Disallowing on down and allowing again on up keeps the parent from
                            // intercepting the gesture in between; other actions leave the last
                            // setting.
                            when (event?.action) {
                                MotionEvent.ACTION_DOWN ->  parent.requestDisallowInterceptTouchEvent(true)
                                MotionEvent.ACTION_UP -> parent.requestDisallowInterceptTouchEvent(false)
                            }
                            // Passing the event to the list itself and returning true lets it
                            // scroll and fire item clicks while this listener consumes the event.
                            v.onTouchEvent(event)
                            true
                        }
                        setOnItemClickListener { parent, view, position, id ->
                            val device = deviceAdapter.list[position]
                            alert {
                                customView {
                                    tableLayout ( R.style.AppTheme_RalnevoTable)  {
                                        isStretchAllColumns = true
                                        padding = dip(24)
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "ID"
                                            }
                                            textView {
                                                makeCopyable()
                                                text = device.id.toString()
                                            }
                                        }
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "IP"
                                            }
                                            textView {
                                                makeCopyable()
                                                text = device.ip
                                            }
                                        }
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "DNS"
                                            }
                                            textView {
                                                makeCopyable()
                                                text = device.dns
                                            }
                                        }
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "Typ"
                                            }
                                            textView {
                                                text = device.type
                                            }
                                        }
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "Uživatel"
                                            }
                                            textView {
                                                makeCopyable()
                                                text = device.user
                                            }
                                        }
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "Naposledy v PF"
                                            }
                                            textView {
                                                // A null timestamp leaves the cell empty; otherwise
                                                // toCZformat applies myformat.
                                                text = device.last_seen?.toCZformat() ?: ""
                                            }
                                        }
                                        tableRow {
                                            textView {
                                                typeface = Typeface.DEFAULT_BOLD
                                                text = "Neznámá MAC "
                                            }
                                            textView {
                                                text = device.last_seen_unknown_ip?.toCZformat() ?: ""
                                            }
                                        }
                                    }
                                }
                                // The neutral button only closes the dialog; the positive one
                                // opens a web page built from the device ID.
                                neutralPressed("ZAVŘÍT") {}
                                positiveButton("IS") {ui.ctx.browse("https://is.isp.example/zarizeni/" + device.id + "/")}
                            }.show()

                        }
                    }
                }
            }
        }

        /**
         * Declared inside DeviceView so it can use myformat, and so it is callable only within
         * this class.
         */
        fun Date.toCZformat(): String {
            return myformat.format(this)
        }

        fun startPinging(){
            Log.d("PING", "start")
            // Cancelling first keeps repeated start calls from stacking several loops.
            pingCoroutine?.cancel()
            pingCoroutine = bg.launch {
                // The IPs are captured once, each as a repeated "ips[]" form field, so devices
                // arriving with a later place are not pinged until the next startPinging.
                val ips = deviceAdapter.list.map { Pair<String, String>("ips[]", it.ip) }.toList()
                val url = UrlBuilder.ping()

                // The loop ends only by cancellation, which takes effect at the delay.
                while(true){
                    Loader.uploadFormString(url, ips ) { result ->
                        deviceAdapter.list.all { it.ping = Device.PING_BAD; true }
                        // Each line splits on spaces, with the second token taken as the IP and
                        // the third as the time: a third token "12.5ms" becomes 12.5f, and lines
                        // with fewer than three tokens are skipped.
                        val lines = result.split("\n")
                        lines.forEach { line ->
                            val tokens = line.split(" ")
                            if(tokens.size > 2) {
                                val ip = tokens[1]
                                val ping = tokens[2]

                                for (device in deviceAdapter.list) {
                                    // The break means that when two devices share an IP, only the
                                    // first in the list receives the value.
                                    if (ip == device.ip) {
                                        device.ping = ping.replace("ms", "").toFloat()
                                        break
                                    }
                                }
                            }
                        }
                        deviceAdapter.notifyDataSetChanged()
                    }
                    // The next request goes out two seconds after uploadFormString returns.
                    delay(2000)
                }
            }
        }

        /**
         * Resetting to PING_UNKNOWN makes rows show "-" in the default text colour.
         */
        fun stopPinging(){
            Log.d("PING", "stop")
            pingCoroutine?.cancel()
            deviceAdapter.list.forEach {
                it.ping = Device.PING_UNKNOWN
            }
            deviceAdapter.notifyDataSetChanged()
        }
    }

    class DeviceAdapter : BaseAdapter() {
        /**
         * Replaced as a whole by the place setter, while the ping loop changes each Device.ping
         * inside it in place.
         */
        var list: ArrayList<Device> = ArrayList()

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // convertView is ignored, so a fresh row is built on every call.
            val ctx = parent!!.context
            val device = list.get(position)
            // Unknown shows "-", bad shows "NE", and any other value shows two decimals plus "ms",
            // e.g. 12.345 becomes "12.35ms" with the default locale's decimal separator.
            val pingText = when {
                device.ping == Device.PING_UNKNOWN -> "-"
                device.ping == Device.PING_BAD -> "NE"
                else -> "%.2f".format(device.ping) + "ms"
            }
            // Checked in order: bad is red, 50 and above is orange, 0 up to just under 50 is green
            // (exactly 50 already matched orange), and any other value, including negatives and
            // NaN, uses the table text colour.
            val pingTextColor = when {
                device.ping == Device.PING_BAD -> Color.parseColor("#E00000")
                device.ping >= 50f && device.ping <= Float.POSITIVE_INFINITY -> Color.parseColor("#c57a2f")
                device.ping >= 0f && device.ping <= 50f -> Color.parseColor("#008000")
                else -> ContextCompat.getColor(ctx, R.color.ralnevo_table_text)
            }


            return ctx.linearLayout {
                gravity = Gravity.CENTER_VERTICAL

                textView {
                    // The asterisk only marks clickable devices; the item click handler opens the
                    // dialog for every row.
                    text = if (device.clickable) "*" else ""
                    layoutParams = LinearLayout.LayoutParams(dip(8), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                textView {
                    text = device.ip
                    typeface = Typeface.DEFAULT_BOLD
                    layoutParams = LinearLayout.LayoutParams(dip(112), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                linearLayout {
                    relativeLayout {
                        textView {
                            text = device.dns
                        }
                        textView {
                            rightPadding = dip(8)
                            text = pingText
                            textColor = pingTextColor
                            typeface = Typeface.DEFAULT_BOLD

                            // Aligned to the right edge of the same RelativeLayout as the DNS
                            // text, so the ping sits at the far end of that cell.
                            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                        }
                    }
                }
                padding = dip(4)
                // Every row has a fixed height of 36dp.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(36))
            }
        }

        override fun getItem(position: Int): Any {
            return list.get(position)
        }

        override fun getItemId(position: Int): Long {
            // Every item reports ID 0.
            return 0
        }

        override fun getCount(): Int {
            return list.size
        }
    }

    // Both flags are set from outside through the hint methods, and pinging runs only while both
    // are true.
    private var selected = false
    private var showed = false

    fun hintShowed(showed: Boolean) {
        // A repeated equal hint is ignored, so it does not restart or reset the loop.
        if (showed != this.showed) {
            this.showed = showed
            processShowedSelectedStateChange()
        }
    }

    fun hintSelected(selected: Boolean) {
        if (selected != this.selected) {
            this.selected = selected
            processShowedSelectedStateChange()
        }
    }

    // Also called from onCreateView, so a new view begins pinging when both flags were already
    // true.
    private fun processShowedSelectedStateChange() {
        if ( showed && selected ) {
            deviceView?.startPinging()
        } else {
            deviceView?.stopPinging()
        }
    }
}
