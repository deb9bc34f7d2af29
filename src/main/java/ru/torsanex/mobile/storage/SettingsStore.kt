/*
 * Wraps one private SharedPreferences file for typed key-value settings, shared through a lazily
 * built singleton created from the application context. Each getter takes a caller-supplied
 * default that it returns when the key is absent. Each setter commits with apply, which updates
 * the in-memory preferences at once and writes to disk in the background, so a read straight after
 * a save sees the new value.
 */
package ru.torsanex.mobile.storage

import android.content.Context
import android.content.SharedPreferences

import ru.torsanex.mobile.AppMain

class SettingsStore(private val mContext : Context){
    private val PREFS = "sunduk_tv_settings"

    companion object {
        @Volatile
        private var INSTANCE: SettingsStore? = null
        fun getInstance() : SettingsStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(
                    AppMain.applicationContext()
                ).also { INSTANCE = it }
            }

        private fun build(context: Context): SettingsStore {
            return SettingsStore(context)
        }
    }

    private fun getAppPrefs(): SharedPreferences {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun saveString(key : String, str :String) {
        getAppPrefs().edit().putString(key, str).apply()
    }

    fun getString(key: String,  default: String) : String? {
        return getAppPrefs().getString(key, default);
    }

    fun saveInt(key : String, pos :Int) {
        getAppPrefs().edit().putInt(key, pos).apply()
    }

    fun getInt(key: String,  defaultValue: Int) : Int {
        return getAppPrefs().getInt(key, defaultValue);
    }

    fun saveBoolean(key : String, value :Boolean) {
        getAppPrefs().edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key:String, defaultValue: Boolean) : Boolean {
        return getAppPrefs().getBoolean(key, defaultValue);
    }

    /**
     * Removes every key in this file, so later reads return the callers' defaults; e.g.
     * ASK_SPEEDTEST then reads true again.
     */
    fun clear() {
        getAppPrefs().edit().clear().apply()
    }

}
