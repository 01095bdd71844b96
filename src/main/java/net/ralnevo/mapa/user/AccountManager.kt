/*
 * Holds the current Login in memory. load and save sync it with Prefs.
 */
package net.ralnevo.mapa.user

import net.ralnevo.mapa.config.Prefs

/**
 * Central point of access to the current login.
 *
 */
object AccountManager {

    const val UNDEFINED_ID = -1

    var login: Login = Login.default()

    fun load() {
        login = Prefs.getLogin()
    }

    fun save() {
        Prefs.setLogin(login)
    }

    fun isUnprivileged(): Boolean {
        // Role -1 or roles 3–4 count as unprivileged, so role 2 yields false.
        return if (login.role != -1) 3 <= login.role && 4 >= login.role else true
    }

    fun accountEnabled(): Boolean {
        return login.logged
    }


}
