/*
 * Wraps one private SharedPreferences file and reads string values from it, turning an unset key
 * into an empty string.
 */
package fi.zensavio.metsastaja.koira

import android.content.Context

/** The app's private settings: SharedPreferences "private_settings" in private mode. */
class PrivateSettings(context: Context) {
    private val preferences = context.getSharedPreferences("private_settings", Context.MODE_PRIVATE)

    /** The stored value, or "" when the key is unset. */
    fun get(key: String): String = preferences.getString(key, "").orEmpty()
}
