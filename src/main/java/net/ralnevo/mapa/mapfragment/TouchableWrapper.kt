/*
 * A FrameLayout that records the first pointer's position from each touch event passing through
 * it, so getLastPoint reports where the latest touch landed.
 */
package net.ralnevo.mapa.mapfragment

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.widget.FrameLayout

class TouchableWrapper(context: Context) : FrameLayout(context) {

    // Stash the most recent event location.
    var lastX: Float = 0f
    var lastY: Float = 0f

    @Suppress("UndocumentedPublicFunction")
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only pointer index 0 is stored. Coordinates are local to this view. Super still
        // dispatches so children get the event.
        if (event.pointerCount > 0) {
            lastX = event.getX(0)
            lastY = event.getY(0)
        }
        return super.dispatchTouchEvent(event)
    }

    fun getLastPoint(): PointF {
        return PointF(lastX, lastY)
    }
}
