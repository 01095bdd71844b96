/*
 * Reads the id_adresa query parameter from an intent's data URI and returns -1 when the URI or
 * parameter is missing or the value is not an integer.
 */
package net.ralnevo.mapa.com

import android.content.Intent
import android.net.Uri

object UrlParser {
    val UNDEFINED_ADRESS_ID = -1

    fun parseAddressIdFromIntent(i: Intent): Int {
        val url: Uri? = i.data
        return try {
            url?.getQueryParameter("id_adresa")?.toInt() ?: UNDEFINED_ADRESS_ID
        } catch (e: Exception){
            UNDEFINED_ADRESS_ID
        }

    }
}
