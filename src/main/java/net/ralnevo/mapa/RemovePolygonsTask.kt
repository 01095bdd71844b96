/*
 * Wraps a single call that removes polygons through IZWManager.
 */
package net.ralnevo.mapa

import net.ralnevo.mapa.layers.IZWManager

internal class RemovePolygonsTask {

    fun run() {
        IZWManager.removePolygons()
    }
}
