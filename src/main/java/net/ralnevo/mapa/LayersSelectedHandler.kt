package net.ralnevo.mapa

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.layers.model.OverlaySpec

/**
 * Applies a new layer selection. The old URL part, IZW flag and map type are the values from
 * before the change, so only what differs is redone.
 */
class LayersSelectedHandler(private val activity: MapActivity, private val urlOld: String, private val izwOld: Boolean, private val oldType: Int) : (Layers) -> Unit {
    override fun invoke(l: Layers) {
        Prefs.setLayers(l)
        activity.layers = l

        //check if map part of the URL changed, reload overlay if yes
        if (activity.layers.toURLPart() != urlOld) {
            // Reuses the last loaded viewport with the new layers; a map must already have been
            // loaded.
            val spec = OverlaySpec(l, activity.loadedSpec!!.zoom, activity.loadedSpec!!.pos, activity.loadedSpec!!.ne, activity.loadedSpec!!.sw, activity.loadedSpec!!.nePixels, activity.loadedSpec!!.swPixels)
            // Stops a load still running for the old layers before starting the new one.
            if (activity.layerLoaderCoroutine != null) {
                activity.layerLoaderCoroutine?.cancel()
                activity.layerLoaderCoroutine = null
            }
            activity.loadMap(spec)
        }

        //check IZW layer
        val showIZWAreas = activity.layers.layers[Layers.INDEX.izwifiareas.ordinal]
        // Areas are shown or hidden only when the flag flipped.
        if (showIZWAreas && !izwOld) {
            activity.showIZWAreas()
        }
        if (!showIZWAreas && izwOld) {
            activity.hideIZWAreas()
        }

        //try to change map type on the map
        if (activity.layers.getMapType() != oldType) {
            activity.mMap.mapType = activity.layers.getMapType()
        }

        //rotation can be turned off, the view is then set back to north
        activity.mMap.uiSettings.isRotateGesturesEnabled = activity.layers.layers[Layers.INDEX.rotace.ordinal]

        //when not rotating, set back north
        if (!activity.mMap.uiSettings.isRotateGesturesEnabled) {

            val cpOld = activity.mMap.cameraPosition
            val cameraPosition = CameraPosition.builder(cpOld).bearing(0f).build()
            activity.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, object : GoogleMap.CancelableCallback {

                override fun onFinish() {
                }

                override fun onCancel() {
                    //setting to north without animation
                    activity.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
            })
        }
    }
}
