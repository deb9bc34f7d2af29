/*
 * Names each on/off preference by its key and default, and reads or writes it through the shared
 * SettingsStore on every access, so these objects cache nothing.
 */
package ru.torsanex.mobile.storage

sealed class LocalBooleanSettings(val key : String, val default: Boolean) {
    object WIFI_ONLY : LocalBooleanSettings("wifi_only", false)

    val value: Boolean
        get() = SettingsStore.getInstance().getBoolean(key,default)

    /**
     * Reads the current value, saves its negation and returns it; e.g. an unset AUTOLOGIN reads
     * true, so the first call saves and returns false.
     */
    fun toggleValue() : Boolean {
        val negValue = !this.value
        saveValue(negValue)
        return negValue
    }

    fun saveValue(value: Boolean) {
        SettingsStore.getInstance().saveBoolean(key, value)
    }

    object ASK_SPEEDTEST : LocalBooleanSettings("ask_speedtest", true)

    object AUTOLOGIN : LocalBooleanSettings("autologin", true)

    object NOT_ASK_PROTECT_CODE : LocalBooleanSettings("ask_protect_code", false)

    object BACKUP_API : LocalBooleanSettings("backup_api", false)
}
