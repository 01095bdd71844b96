/*
 * Device record whose ping is the only mutable field; the companion defines two negative ping
 * constants.
 */
package net.ralnevo.mapa.details.model

import java.util.Date

class Device(val id: Int, val ip: String, val dns: String, val type: String, val user: String, val last_seen: Date?, val last_seen_unknown_ip: Date?, val clickable: Boolean, var ping: Float){
    companion object {
        const val PING_UNKNOWN = -1f
        const val PING_BAD = -2f
    }
}
