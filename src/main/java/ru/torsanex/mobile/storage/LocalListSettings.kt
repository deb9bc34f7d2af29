/*
 * Describes choice preferences whose stored value is an index into two parallel string-array
 * resources, one of display titles and one of values. The index lives in SettingsStore under key
 * and falls back to defaultIndex when unset. getSavedTitle and getSavedValue use that same index
 * to pick the matching entry from each array.
 */
package ru.torsanex.mobile.storage

import android.content.Context

import ru.torsanex.mobile.R

sealed class LocalListSettings(val  key : String, val titleRes: Int, val valuesRes : Int, val defaultIndex : Int) {
    object TV_FORMAT : LocalListSettings(
        "tv_format", R.array.video_formats, R.array.video_formats_values, 1)

    object ARCHIVE_FORMAT : LocalListSettings(
        "archive_format", R.array.archive_formats, R.array.archive_formats_values, 1)


    fun getValue():Int? {
        return SettingsStore.getInstance().getInt(key, defaultIndex)
    }

    fun saveValue(selectedPos: Int) {
        SettingsStore.getInstance().saveInt(key, selectedPos)
    }

    fun getSavedTitle(context: Context): String {
        // With nothing saved, TV_FORMAT uses index 1, so this returns the second entry of its
        // titles array.
        return context.getResources().getStringArray(titleRes)[SettingsStore.getInstance().getInt(key, defaultIndex)]
    }

    fun getSavedValue(context: Context): String {
        return context.getResources().getStringArray(valuesRes)[SettingsStore.getInstance().getInt(key, defaultIndex)]
    }
    companion object {
        fun findByKey(str:String) : LocalListSettings? {
            // Linear search over toList; returns null when no object has the given key.
            return this.toList().find { it.key == str }
        }
        fun toList() : List<LocalListSettings> {
            return listOf(TV_FORMAT, ARCHIVE_FORMAT)
        }
    }


}
