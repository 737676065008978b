/*
 * Exposes each setting as a Value bound to one key with its own default. Reads and writes go
 * through a private SharedPreferences file named "preferences".
 */
package cz.dorvezo.libsoftphone

import android.content.Context

/** The app's settings, kept in its SharedPreferences. */
class Preferences(context: Context) {

    private val sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /** "bestEffort" (self-managed), "managed" (system-managed) or anything else for none. */
    @JvmField
    val callIntegrationMode = Value("callIntegrationMode", "bestEffort")

    /** The address of the Chime account server. */
    @JvmField
    val chimeServerUrl = Value("chimeServerUrl", "http://127.0.0.1:8080")

    inner class Value(private val key: String, private val defaultValue: String) {
        // An absent key yields the default; the elvis only covers the nullable return of
        // getString.
        fun get(): String = sharedPreferences.getString(key, defaultValue) ?: defaultValue

        fun set(value: String) = sharedPreferences.edit().putString(key, value).apply()
    }
}
