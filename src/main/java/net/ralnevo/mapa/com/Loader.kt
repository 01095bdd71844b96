/*
 * Performs authenticated HTTP requests on the bg scope, sending the stored PHPSESSID cookie, and
 * delivers bodies to callbacks on the ui scope. When a response lands on the login host, the
 * request is retried after loginFreeze obtains a new session, so concurrent requests share one
 * re-login. Failed requests drop silently and never call their callback. initialize must run
 * before any re-login, since it creates the mutex.
 */
package net.ralnevo.mapa.com

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpUpload
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.ui
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.user.AccountManager
import net.ralnevo.mapa.user.LoginDance
import net.ralnevo.mapa.user.UserDialog

object Loader {

    fun initialize() {
        freeze_mutex = Mutex()
    }

    /**
     * Supplies the Context for login dialogs; when it returns null, no dialog is shown and
     * re-login ends at once.
     */
    var getCtx: () -> Context? = { null }
    private lateinit var freeze_mutex: Mutex
    /**
     * Recomputed from UrlBuilder.login() on every access and compared with the final response URL
     * after redirects.
     */
    private val loginHost get() = java.net.URL(UrlBuilder.login()).host

    /**
     * The returned Job finishes with the first request only; a retry runs in a separately launched
     * job.
     */
    fun loadString(url: String, onfinish: (String) -> Unit): Job = bg.launch {
        url.httpGet().header("Cookie" to "PHPSESSID=" + Prefs.getSessionId()).responseString { _, response, (s, e) ->
            // a redirect to the login host means the session expired
            if (response.url.host == loginHost) {
                bg.launch {
                    loginFreeze()
                    loadString(url, onfinish)
                }
                return@responseString
            }
            if (e != null || s == null)
                return@responseString
            ui.launch { onfinish(s) }
        }.join()
    }

    fun loadBytes(url: String, onfinish: (ByteArray) -> Unit): Job = bg.launch {
        url.httpGet().header("Cookie" to "PHPSESSID=" + Prefs.getSessionId()).response { _, response, (s, e) ->
            if (response.url.host == loginHost) {
                bg.launch {
                    loginFreeze()
                    loadBytes(url, onfinish)
                }
                return@response
            }
            if (e != null || s == null)
                return@response
            ui.launch { onfinish(s) }
        }.join()
    }

    fun uploadFormString(url: String, data: List<Pair<String, String>>, onfinish: (String) -> Unit) {
        bg.launch {
            // Here the error check comes before the login-host check, so an error response is
            // never retried.
            url.httpUpload(data).header("Cookie" to "PHPSESSID=" + Prefs.getSessionId()).responseString { _, response, (s, e) ->
                if (e != null || s == null)
                    return@responseString
                if (response.url.host == loginHost) {
                    bg.launch {
                        loginFreeze()
                        uploadFormString(url, data, onfinish)
                    }
                    return@responseString
                }
                ui.launch { onfinish(s) }
            }.join()
        }
    }

    // The first caller fetches a new session, the others wait on the mutex until it is done.
    private suspend fun loginFreeze() {
        Log.d("Loader", "FREEZED")
        // Tracks ownership so that only the caller that acquired the mutex in tryLock releases it
        // in finally.
        var locked = false
        try {
            locked = freeze_mutex.tryLock()
            if (!locked) {
                Log.d("Loader", "HAH")
            } else {
                fetchNewSession()
                Log.d("Loader", "FIRST")
            }
        } finally {
            if (locked) freeze_mutex.unlock()
        }
        try {
            // Callers that lost tryLock suspend here until the owner finishes fetchNewSession and
            // unlocks, then release at once.
            freeze_mutex.lock()
        } finally {
            freeze_mutex.unlock()
        }
    }

    private suspend fun fetchNewSession() {
        // keeps running until the login or the dialog cancels it
        val job = bg.launch{ while(true) { delay(100) } }
        // With saved credentials, login is tried silently first; only a null session falls back to
        // the wrong-password dialog.
        if (AccountManager.login.logged) {
            LoginDance.tryLogin(AccountManager.login.nick, AccountManager.login.pass, false) { ok, error, session ->
                if(session == null) {
                    getCtx()?.let {
                        UserDialog.showDialog(it, UserDialog.LoginReason.WRONGPASSWORD) { job.cancel() }
                    } ?: job.cancel()
                } else {
                    // Stored before cancelling job so the retried requests read the new session id
                    // from Prefs.
                    Prefs.setSessionId(session)
                    job.cancel()
                }
            }
        } else getCtx()?.let {
            UserDialog.showDialog(it, UserDialog.LoginReason.NEWLOGIN) { job.cancel() }
        } ?: job.cancel()
        // Suspends here until the login result or the dialog cancels job; with no context for a
        // dialog, job is cancelled at once.
        job.join()
    }
}
