/*
 * Immutable record of an applicant, carrying a color integer and user.
 */
package net.ralnevo.mapa.details.model

class Applicant(val color: Int, val nick: String, val name: String, val adresa: String, val telefon: String, val age: Int, val user: String)
