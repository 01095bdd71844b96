/*
 * Shows a login dialog where the user signs in with a nick and password or signs out of the
 * current account. showDialog builds the whole dialog inside a bg coroutine and keeps the views
 * and a working copy of the login in local variables. It then switches to ui to attach the button
 * listeners and show the dialog. A login goes through LoginDance.tryLogin, whose callback either
 * puts an error on the password field or swaps the form for an info panel, while a logout only
 * resets the local copy. The local login and session id are written to AccountManager and Prefs,
 * and onfinish is called, only when the dialog is closed or cancelled.
 */
package net.ralnevo.mapa.user

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import net.ralnevo.mapa.R
import net.ralnevo.mapa.bg
import net.ralnevo.mapa.config.Prefs
import net.ralnevo.mapa.ui
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.space
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * Holds no state of its own, so each showDialog call builds a new dialog with its own local
 * variables.
 */
object UserDialog {

    /**
     * Chooses only the intro text at the top of the dialog. Whether the login form or the logout
     * panel is shown depends on AccountManager.login.logged.
     */
    enum class LoginReason {
        NEWLOGIN,

        WRONGPASSWORD,

        USER
    }


    /**
     * onfinish runs after the resulting state has been saved, both when the close button is
     * pressed and when the dialog is cancelled.
     */
    fun showDialog(ctx: Context, reason: LoginReason, onfinish: () -> Unit = {}) {
        bg.launch {
            // These are nullable vars because the builder lambdas assign them and later code reads
            // them in fillInfo and the click listeners.
            var loginLayout: LinearLayout? = null
            var logoutLayout: LinearLayout? = null
            var loginNick: EditText? = null
            var loginPass: EditText? = null
            var infoText: TextView? = null
            var loginButton: Button? = null
            var logoutButton: Button? = null

            // Starts as the stored login. A successful login replaces it, and logout replaces it
            // with Login.default(). Closing the dialog after a successful login keeps the new
            // login.
            var outLogin = AccountManager.login
            // Keeps the stored session id unless a login or a logout in this dialog changes it;
            // closing writes it either way.
            var sessionId = Prefs.getSessionId()

            // Does nothing while infoText is still null, so it only has an effect once the logout
            // panel has created that view.
            val fillInfo = {
                infoText?.text = "Přihlášen jako " + outLogin.nick + "\n" +
                        "id:  " + outLogin.id + "\n" +
                        "email:  " + outLogin.email + "\n" +
                        "funkce:  " + outLogin.role
            }


            // Stores the dialog's resulting login state and notifies the caller
            val closing = {
                AccountManager.login = outLogin
                AccountManager.save()
                Prefs.setSessionId(sessionId)
                onfinish()
            }

            val b: AlertBuilder<DialogInterface> = ctx.alert {
                title = "Přihlášení do mapy"
                // Cancelling and the close button both call closing, so the state is saved however
                // the dialog ends.
                onCancelled { closing() }
                positiveButton("Zavřít") { closing() }

                customView {
                    verticalLayout(R.style.AppTheme_RalnevoTable) {
                        val pad = dip(16)
                        setPadding(pad, pad, pad, pad)
                        textView {
                            text = when (reason) {
                                LoginReason.NEWLOGIN -> "Server vyžaduje přihlášení do mapy"
                                LoginReason.USER -> "Správa aktuálního přihlášení v aplikaci"
                                LoginReason.WRONGPASSWORD -> "Současné přihlášení nefungovalo, nejspíše již není platné(změna hesla?). Prosím zadej nové přihlašovací údaje"
                            }
                        }
                        space { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dip(16)) }
                        // Exactly one of the two panels is VISIBLE. The choice is made here from
                        // the logged flag, and the login and logout listeners flip it later.
                        loginLayout = verticalLayout {
                            // The field is prefilled with the stored nick, so after WRONGPASSWORD
                            // the user usually only has to type a new password.
                            val nick = AccountManager.login.nick
                            loginNick = editText {
                                hint = "Nick"
                                setText(nick)
                            }
                            loginPass = editText {
                                hint = "Heslo"
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                imeOptions = EditorInfo.IME_ACTION_DONE
                            }
                            // Lets Enter in the password field act like the login button. The soft
                            // keyboard reports IME_ACTION_DONE, and a hardware Enter arrives as
                            // IME_ACTION_UNSPECIFIED with a KeyEvent. Only the key-down is
                            // handled, so one press clicks the button once.
                            loginPass?.setOnEditorActionListener { _, actionId, event ->
                                when (actionId) {
                                    EditorInfo.IME_ACTION_DONE -> {
                                        loginButton?.performClick()
                                        true
                                    }
                                    EditorInfo.IME_ACTION_UNSPECIFIED -> {
                                        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                                            loginButton?.performClick()
                                            true
                                        } else false
                                    }
                                    else -> false
                                }
                            }
                            linearLayout {
                                // This empty weighted view takes the left half of the row, which
                                // pushes the button into the right half.
                                textView { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f) }
                                loginButton = button {
                                    text = "Přihlásit"
                                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f)
                                }
                            }
                            visibility = if (AccountManager.login.logged) View.GONE else View.VISIBLE
                        }
                        logoutLayout = verticalLayout {
                            infoText = textView {
                                setTextColor(ContextCompat.getColor(ctx, R.color.dark_green))
                            }
                            if (AccountManager.login.logged) fillInfo()

                            linearLayout {
                                textView { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f) }
                                logoutButton = button {
                                    text = "Odhlásit"
                                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f)
                                }
                            }
                            visibility = if (AccountManager.login.logged) View.VISIBLE else View.GONE
                        }
                        textView {
                            setTextColor(ContextCompat.getColor(ctx, R.color.ralnevo_table_text))
                            text = "Upozornění!!!\n" +
                                    "Současný systém jednotného přihlášení PF neumožňuje vytvoření trvalého tokenu. " +
                                    "Pro správnou funkčnost přihlášení budou Váš nick a heslo uloženy v úložišti aplikace. " +
                                    "Budou uloženy v paměti zařízení kam nemají ostatní aplikace přístup a nejsou uloženy v plaintextu. " +
                                    "Po odhlášení se tyto údaje smažou. "
                        }
                    }
                }
            }

            // The view references are already assigned by the builder at this point. show is
            // called last, so both buttons are wired before the user can press them.
            ui.launch {
                loginButton?.setOnClickListener { v ->
                    loginButton?.isEnabled = false
                    val n = loginNick!!.text.toString()
                    val p = loginPass!!.text.toString()
                    // The callback gets either err, or a Login and a session id. On success the
                    // code asserts that both are non-null.
                    LoginDance.tryLogin(n, p, true, onfinish = { loginTry: Login?, err: String?, session_id: String? ->
                        loginButton?.isEnabled = true
                        if (err != null) {
                            // The field keeps its text, so the user can correct the password and
                            // try again.
                            loginPass?.error = err
                            loginPass?.requestFocus()
                        } else {
                            // Only the local copies change here. closing persists them when the
                            // dialog ends.
                            outLogin = loginTry!!
                            sessionId = session_id!!
                            fillInfo()
                            loginLayout?.visibility = View.GONE
                            logoutLayout?.visibility = View.VISIBLE
                            // The soft keyboard is closed through the root window token, because
                            // the password field that held focus is now hidden.
                            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            val rootView = v.rootView
                            imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                        }
                    }
                    )
                }
                logoutButton?.setOnClickListener {
                    // Only resets the local state; the stored login and session are replaced with
                    // the default and an empty id when the dialog closes.
                    outLogin = Login.default()
                    sessionId = ""
                    // Clears both fields so the form starts empty for the next login.
                    loginNick?.setText("")
                    loginPass?.setText("")
                    loginLayout?.visibility = View.VISIBLE
                    logoutLayout?.visibility = View.GONE
                }
                b.show()
            }
        }
    }
}
