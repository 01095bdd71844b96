package net.ralnevo.mapa.user

import java.io.Serializable

/**
 * A pretty simple carrying POJO.
 *
 * @param logged Is user logged in
 * @param id user id
 * @param nick user nick
 * @param pass user pass
 * @param role user role in organization
 * @param email user email
 */
data class Login(
    val logged: Boolean,
    val id: Int,
    val nick: String,
    val pass: String,
    val role: Int,
    val email: String
) : Serializable {
    companion object {
        fun default(): Login = Login(false, AccountManager.UNDEFINED_ID, "", "", -1, "")
    }
}
