/*
 * Immutable record of an asset with number, url, name and user.
 */
package net.ralnevo.mapa.details.model

class Asset(val color: Int, val number: String, val url: String, val name:String, val user: String)
