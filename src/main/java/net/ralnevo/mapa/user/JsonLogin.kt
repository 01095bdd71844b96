package net.ralnevo.mapa.user

/**
 * JSON object received from the map login endpoint.
 */
data class JsonLogin(
    val id_uzivatele: Int,
    val nick: String,
    val email: String,
    val funkce: Int
)
