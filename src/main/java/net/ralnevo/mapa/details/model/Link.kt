/*
 * Immutable record of a link: id, tech, length, backbone flag, second_side.
 */
package net.ralnevo.mapa.details.model

class Link(val id: Int, val tech: String, val length: Int, val backbone: Boolean, val second_side: String)
