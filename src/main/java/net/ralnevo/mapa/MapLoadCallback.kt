/*
 * Acts as the byte-array callback for an overlay download. It decodes the bytes into a bitmap and,
 * on success, replaces the activity's ground overlay with one placed at the spec's bounds. On
 * failure it shows a short toast instead. In both cases the progress bar is hidden unless the
 * loading state is 1.
 */
package net.ralnevo.mapa

import android.graphics.BitmapFactory
import android.view.View
import android.widget.Toast
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import kotlinx.coroutines.launch
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.ralnevo.mapa.layers.OverlayHolder
import net.ralnevo.mapa.layers.model.OverlaySpec

internal class MapLoadCallback(private val activity: MapActivity, private val preparedData: OverlaySpec) : (ByteArray) -> (Unit) {

    override fun invoke(bytes: ByteArray) {

        bg.launch {

            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // decodeByteArray returns null when the bytes are not a decodable image, so a
            // non-image reply ends here and the current overlay stays.
            if (bitmap == null) {
                ui.launch {
                    val toast = Toast.makeText(activity, "Server vrátil invalidní mapu", Toast.LENGTH_SHORT)
                    toast.show()

                    // the progress bar stays visible only while the loading state is 1
                    if (activity.loadingState != 1) {
                        val pbar = activity.findViewById<MaterialProgressBar>(R.id.loading_progress)
                        pbar?.visibility = View.INVISIBLE
                    }
                }

            } else {
                val newMapOverlay = GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .positionFromBounds(preparedData.bounds)

                ui.launch {

                    // Removing the previous overlay before adding the new one keeps the activity's
                    // overlay field pointing at the only overlay this callback placed.
                    activity.overlay?.remove()
                    activity.overlay = activity.mMap.addGroundOverlay(newMapOverlay)

                    if (activity.loadingState != 1) {
                        val pbar = activity.findViewById<MaterialProgressBar>(R.id.loading_progress)
                        pbar?.visibility = View.INVISIBLE
                    }
                }

                // This runs right after the UI job is launched, not after it finishes, so the
                // holder can be updated before the overlay appears.
                OverlayHolder.holdedValues = Pair(bitmap, preparedData)
            }
        }
    }
}
