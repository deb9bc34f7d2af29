/*
 * Enumerates settings by the key strings the server uses, and only TIMEZONE carries an array
 * resource in listRes. findByServerKey maps an incoming key back to its object by a linear search
 * over toList.
 */
package ru.torsanex.mobile.storage

import ru.torsanex.mobile.R

/**
 * listRes defaults to null, so each object other than TIMEZONE has no attached resource.
 */
sealed class ServerListSettings(val  key : String, val listRes :Int? = null) {
    object STREAM_SERVER : ServerListSettings("stream_server")
    object PCODE : ServerListSettings("pcode")
    object HTTP_CACHING : ServerListSettings("http_caching")
    object TIMESHIFT : ServerListSettings("timeshift")
    object VOD_BITRATE : ServerListSettings("vod_bitrate")
    object BITRATE : ServerListSettings("bitrate")
    object BITRATE_HD : ServerListSettings("bitratehd")
    object ARCHIVE_BITRATE_SD : ServerListSettings("archivebitratesd")
    object ARCHIVE_BITRATE_HD : ServerListSettings("archivebitratehd")
    object TIMEZONE : ServerListSettings("timezone", R.array.timezones)
    companion object {
        fun findByServerKey(key:String) : ServerListSettings? {
            return this.toList().find { it.key == key }
        }
        /**
         * Lists all ten objects; a new object must be added here or findByServerKey will not find
         * it.
         */
        fun toList() : List<ServerListSettings> {
            return listOf(
                STREAM_SERVER, PCODE,
                HTTP_CACHING, TIMESHIFT,
                VOD_BITRATE, BITRATE,
                BITRATE_HD, ARCHIVE_BITRATE_SD,
                ARCHIVE_BITRATE_HD, TIMEZONE)
        }
    }

}
