/*
 * Persists a set of cookie strings in a private SharedPreferences file, reached through one lazily
 * created app-wide instance built from the application context. getCookies reads the stored set,
 * setCookies replaces it as a whole, and clear wipes the file.
 */
package ru.torsanex.mobile.storage

import android.content.Context
import android.content.SharedPreferences

import ru.torsanex.mobile.AppMain

class CookiesStore(private val mContext : Context){
    private val PREFS = "sunduk_cookies"
    private val PREFS_COOKIES = "sunduk_cookies_values"

    companion object {
        @Volatile
        private var INSTANCE: CookiesStore? = null
        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check inside synchronized stops two racing threads from each building a
         * store.
         */
        fun getInstance() : CookiesStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(
                    AppMain.applicationContext()
                ).also { INSTANCE = it }
            }

        private fun build(context: Context): CookiesStore {
            return CookiesStore(context)
        }
    }

    private fun getAppPrefs(): SharedPreferences {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun getCookies(): MutableSet<String> {
        // Returns an empty set when nothing is stored, so callers never receive null.
        return getAppPrefs().getStringSet(PREFS_COOKIES, HashSet<String>()) ?: HashSet<String>()
    }

    fun setCookies(cookies: Set<String>) {
        // The given set replaces any earlier one rather than merging with it, and apply writes to
        // disk asynchronously.
        getAppPrefs().edit().putStringSet(PREFS_COOKIES, cookies).apply()
    }

    fun clear() {
        println("Clear cookies")
        getAppPrefs().edit().clear().apply()
    }
 }
