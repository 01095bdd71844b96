package net.ralnevo.mapa.mapfragment

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.SupportMapFragment

/**
 * Map fragment that wraps its content view in a [TouchableWrapper], giving access to the
 * last tap location on the map.
 */
class TouchableSupportMapFragment : SupportMapFragment() {

    private var mOriginalContentView: View? = null

    private lateinit var mTouchView: TouchableWrapper

    override fun getView(): View? {
        return mOriginalContentView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState)
        mTouchView = TouchableWrapper(activity!!.baseContext)
        mTouchView.addView(mOriginalContentView)
        return mTouchView
    }

    fun getLastTouchPosition(): PointF {
        return mTouchView.getLastPoint()
    }
}
