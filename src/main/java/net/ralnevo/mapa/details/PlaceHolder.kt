/*
 * Holds the current place globally. Every assignment, even of the same value, calls each
 * registered listener synchronously in registration order.
 */
package net.ralnevo.mapa.details

import net.ralnevo.mapa.details.model.Place

object PlaceHolder {

    private val listeners: MutableList<() -> Unit> = mutableListOf()

    var place: Place? = null
        set(value) {
            field = value
            listeners.forEach {
                it()
            }
        }

    fun registerListener(runnable: () -> Unit) = listeners.add(runnable)

    fun unregisterListener(runnable: () -> Unit) = listeners.remove(runnable)
}
