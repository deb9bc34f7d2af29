/*
 * Keeps the account login, password, pcode and server as strings in the private "app_prefs"
 * SharedPreferences file, reached through a lazily created singleton. Getters fall back to an
 * empty string, and that empty string also marks the signed-out state. isAuthorized checks only
 * that the login is non-empty, and clear resets all four fields to empty strings instead of
 * removing the keys.
 */
package ru.torsanex.mobile.storage

import android.content.Context
import android.content.SharedPreferences

import ru.torsanex.mobile.AppMain

class UserStore(private val mContext : Context){
    companion object {
        @Volatile
        private var INSTANCE: UserStore? = null
        fun getInstance() : UserStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(
                    AppMain.applicationContext()
                ).also { INSTANCE = it }
            }

        private fun build(context: Context): UserStore {
            return UserStore(context)
        }
    }

    private val APP_PREF_LOGIN = "app_prefs_login"
    private val APP_PREF_PASSWORD = "app_prefs_password"
    private val APP_PREF_PCODE = "app_prefs_pcode"
    private val APP_PREF_SERVER = "app_prefs_server"

    private fun getAppPrefs(): SharedPreferences {
        return mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }

    fun getLogin() : String {
        // The empty-string default keeps an absent key from yielding null, which the !! relies on.
        return getAppPrefs().getString(APP_PREF_LOGIN, "")!!
    }

    fun setLogin(token :String) {
        getAppPrefs().edit().putString(APP_PREF_LOGIN, token).apply()
    }


    fun getPassword() : String {
        return getAppPrefs().getString(APP_PREF_PASSWORD, "")!!
    }

    fun setPassword(token :String) {
        getAppPrefs().edit().putString(APP_PREF_PASSWORD, token).apply()
    }

    fun isAuthorized(): Boolean {
        // Only the login decides this, whatever the password holds; after clear sets the login to
        // an empty string, this returns false.
        return getLogin().length > 0
    }

    fun getPcode() : String {
        return getAppPrefs().getString(APP_PREF_PCODE, "")!!
    }

    fun setPcode(code:  String) {
        getAppPrefs().edit().putString(APP_PREF_PCODE, code).apply()
    }

    fun getServer() : String {
        return getAppPrefs().getString(APP_PREF_SERVER, "")!!
    }

    fun setServer(server:  String) {
        getAppPrefs().edit().putString(APP_PREF_SERVER, server).apply()
    }

    /**
     * Four separate apply commits; the keys stay present with empty values rather than being
     * removed.
     */
    fun clear() {
        setLogin("")
        setPassword("")
        setPcode("")
        setServer("")
    }
}
