/*
 * Logs in on the bg coroutine in two steps. First it posts the credentials to the portal form and
 * checks the alert text for the success message. Then it calls the map login endpoint with the
 * same cookies so the session matches. Every outcome reaches onfinish on ui with an error message,
 * or with a session id and optionally a parsed Login.
 */
package net.ralnevo.mapa.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import kotlinx.coroutines.launch

import net.ralnevo.mapa.bg
import net.ralnevo.mapa.ui
import net.ralnevo.mapa.com.UrlBuilder

import org.jsoup.Connection
import org.jsoup.Jsoup

/**
 * Logs in through the web portal by parsing its HTML response, then fetches the map login info
 * reusing the session cookies.
 */
object LoginDance {

    /**
     * onfinish gets (null, message, null) on failure, (null, null, id) when parseInfo is false,
     * and (Login, null, id) otherwise.
     */
    fun tryLogin(
        user: String,
        pass: String,
        parseInfo: Boolean = false,
        onfinish: (login: Login?, errorMessage: String?, sessionId: String?) -> Unit
    ) {
        bg.launch {
            try {
                val login = Jsoup
                    .connect(UrlBuilder.login())
                    .data("i_login", user)
                    .data("i_pass", pass)
                    .data("i_login_akce", "Přihlásit")
                    .userAgent("Mozilla")
                    .method(Connection.Method.POST)
                    .execute()

                val cookies = login.cookies()
                // Success depends only on the trimmed text of the first alert in #content. A
                // missing alert becomes an empty string, which is passed on as the error message.
                val loginResult =
                    login.parse().select("#content .alert").firstOrNull()?.text()?.trim() ?: ""

                if (loginResult != "Přihlášení proběhlo v pořádku") {
                    ui.launch {
                        onfinish(null, loginResult, null)
                    }
                    return@launch
                }

                // ok... now retrieve session id
                val sessionId = cookies["PHPSESSID"] ?: ""
                // must reuse cookies so session is matched
                val logininfo = Jsoup.connect(UrlBuilder.mapLogin())
                    .cookies(cookies)
                    .ignoreContentType(true)
                    .method(Connection.Method.GET)
                    .execute()

                if (parseInfo) {
                    // and now parse it
                    val adapter: JsonAdapter<JsonLogin> =
                        Moshi.Builder().build().adapter(JsonLogin::class.java)

                    val loginInfo = adapter.fromJson(logininfo.body())

                    // If the JSON body parses to null, a default logged-out Login is still
                    // delivered along with the session id.
                    val login = if (loginInfo != null)
                        // The password comes from the caller's input because the JSON carries
                        // none.
                        Login(
                            true,
                            loginInfo.id_uzivatele,
                            loginInfo.nick,
                            pass,
                            loginInfo.funkce,
                            loginInfo.email
                        )
                    else Login.default()

                    ui.launch {
                        onfinish(login, null, sessionId)
                    }
                } else {
                    // hand over only session id
                    ui.launch {
                        onfinish(null, null, sessionId)
                    }
                }
            } catch (e: Exception) {
                // Network or JSON failures report the exception's message, which may be null.
                ui.launch {
                    onfinish(null, e.message, null)
                }
            }
        }
    }
}
