/*
 * Long-pressing the view animates the camera to the activity's marker, zooming if needed, and when
 * the 800 ms animation finishes it shifts the camera if the expanded bottom sheet hides the
 * marker.
 */
package net.ralnevo.mapa

import android.view.View
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior
import com.google.android.gms.maps.GoogleMap

class MarkerLongClickListener(val activity: MapActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // With no marker nothing happens, but the press still counts as handled.
        if (activity.marker == null) return true
        activity.mMap.animateCamera(activity.zoomIfNecessary(activity.marker!!.position), 800, object : GoogleMap.CancelableCallback {
            override fun onFinish() {
                //move camera if the expanded popup hides the marker
                activity.moveIfMarkerHidden(activity.bottomBehavior.state == ViewPagerBottomSheetBehavior.STATE_EXPANDED)
            }

            override fun onCancel() {

            }
        })
        return true
    }

}
