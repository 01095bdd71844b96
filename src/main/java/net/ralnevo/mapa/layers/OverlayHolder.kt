/*
 * Process-wide mutable slots for a bitmap/spec pair and a backup string.
 */
package net.ralnevo.mapa.layers

import android.graphics.Bitmap
import net.ralnevo.mapa.layers.model.OverlaySpec

object OverlayHolder {
    var holdedValues: Pair<Bitmap?, OverlaySpec?> = Pair(null, null)
    var backupString: String = ""
}
