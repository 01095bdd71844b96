/*
 * Persists the app's settings in a private SharedPreferences file: the layer selection as its
 * toString text, a numeric id, a session string and a Login serialized to Base64. initPrefs must
 * run before any getter or setter, because every one of them reads the lateinit sharedPreferences
 * and throws if it is still unset. Each setter writes through the androidx edit block, which
 * applies the change asynchronously by default. Each getter falls back to a default when nothing
 * is stored.
 */
package net.ralnevo.mapa.config

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.core.content.edit

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import net.ralnevo.mapa.layers.model.Layers
import net.ralnevo.mapa.user.AccountManager
import net.ralnevo.mapa.user.Login

/**
 * Konfigurační třída pro uložení preferencí (nastavení)
 */
object Prefs {

    private val LAYERS = "LAYERS"
    private val ID = "ID"
    private val SESSION_ID = "SESSION_ID"
    private val LOGIN = "LOGIN"

    private lateinit var sharedPreferences: SharedPreferences

    fun initPrefs(ctx: Context) {
        sharedPreferences = ctx.getSharedPreferences("PF_MAPA_PREFS", Context.MODE_PRIVATE)
    }

    fun setLayers(value: Layers) {
        sharedPreferences.edit {
            putString(LAYERS, value.toString())
        }
    }

    fun getLayers(): Layers {
        val layers = Layers()
        // The default is the fresh Layers' own text, so with nothing stored fromString gets back
        // the state the object already has. The !! holds because a non-null default is passed.
        val string = sharedPreferences.getString(LAYERS, layers.toString())!!
        layers.fromString(string)
        return layers
    }

    fun setId(value: Int) {
        sharedPreferences.edit {
            putInt(ID, value)
        }
    }

    fun getId(): Int {
        // UNDEFINED_ID means no id has been stored.
        return sharedPreferences.getInt(ID, AccountManager.UNDEFINED_ID)
    }

    fun setSessionId(value: String) {
        sharedPreferences.edit {
            putString(SESSION_ID, value)
        }
    }

    fun getSessionId(): String {
        // An empty string is returned when no session has been stored.
        return sharedPreferences.getString(SESSION_ID, "")!!
    }

    fun setLogin(value: Login) {
        sharedPreferences.edit {
            // Login se ukládá serializovaný a zakódovaný v Base64
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            // writeObject throws NotSerializableException unless Login, and everything it
            // references, is Serializable.
            objectOutputStream.writeObject(value)
            objectOutputStream.flush()
            // getLogin decodes with the same Base64.DEFAULT flag.
            putString(LOGIN, Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT))
        }
    }

    fun getLogin(): Login {
        val userString = sharedPreferences.getString(LOGIN, "")
        // A missing or empty value skips decoding entirely and yields Login.default().
        return if (userString.isNullOrEmpty())
            Login.default()
        else
            try {
                ObjectInputStream(
                        ByteArrayInputStream(
                                Base64.decode(userString, Base64.DEFAULT)
                        )
                ).readObject() as Login
            } catch (e: Exception) {
                // poškozená nebo nekompatibilní uložená data
                Login.default()
            }
    }
}
