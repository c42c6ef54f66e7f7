/*
 * Keeps the driver's token in an encrypted preferences file named "sesion". init must run before
 * any other member, because every other member reads the lateinit prefs and would throw otherwise.
 */
package online.lorlavel.conductor.datos

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** sesión del conductor persistida cifrada (AES256-GCM) con el keystore de Android */
object Sesion {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        prefs = EncryptedSharedPreferences.create(
            ctx, "sesion", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().run { if (v == null) remove("token") else putString("token", v) }.apply() }

    val hayToken get() = token != null

    /**
     * Clears every entry in the file, not only the token.
     */
    fun cerrar() = prefs.edit().clear().apply()
}
