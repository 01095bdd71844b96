/*
 * Holds fixed map bounds and a centre point, and rotates screen points around a pivot.
 */
package net.ralnevo.mapa.layers

import android.graphics.Matrix
import android.graphics.PointF
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object MapLocations {
    val MAP_BOUNDS = LatLngBounds(LatLng(49.533957, 12.848382), LatLng(50.091552, 13.830202))
    val PILSEN = LatLng(49.7475, 13.3775)

    /**
     * Shifts the point so the pivot is at the origin, rotates by -angle degrees, then shifts it
     * back. For example, (10,0) around (0,0) with angle 90 gives (0,-10).
     */
    fun rotateAround(point: PointF, angle: Float, around: PointF): PointF {
        val p_x = point.x - around.x
        val p_y = point.y - around.y
        val m = Matrix()
        m.postRotate(-angle)
        val arr = floatArrayOf(p_x, p_y)
        m.mapPoints(arr)
        val rot_x = arr[0]
        val rot_y = arr[1]
        return PointF(rot_x + around.x, rot_y + around.y)
    }

}
