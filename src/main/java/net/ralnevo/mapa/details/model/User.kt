/*
 * Immutable record of a user, including a date and an admin name and id.
 */
package net.ralnevo.mapa.details.model

import java.util.Date

class User(val color: Int, val id: Int, val name: String, val nick: String, val role: String, val floor: String, val flat: String, val date: Date, val admin: String, val admin_id: Int)
