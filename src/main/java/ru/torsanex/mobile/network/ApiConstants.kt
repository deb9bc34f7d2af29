/*
 * Holds the server hosts, the JSON endpoint paths and a set of setting names as compile-time
 * constants. The paths must be constants because NetworkService passes them straight into Retrofit
 * annotation arguments, which accept only constant values.
 */
package ru.torsanex.mobile.network

class ApiConstants {

    class API {

        companion object {

            const val BASE_URL = "https://iptv.streamhub.example"
            const val ALTERNATIVE_URL = "https://iptv.mirror-streamhub.example"

            const val LOGIN = "/api/json/login"
            const val GET_URL = "/api/json/get_url"
            const val GET_URL_MPEGTS = "/api/json/get_url?stream_protocol=mpegts"
            const val GET_URL_DOWNLOAD = "/api/json/get_url?stream_protocol=download"
            const val CHANNEL_LIST = "/api/json/channel_list"
            const val VIDEO_LIST = "/api/json/vod_list"
            const val VOD_ADD_FAV = "/api/json/vod_favadd"
            const val VOD_DEL_FAV = "/api/json/vod_favsub"
            const val VIDEO_FAVORITES = "/api/json/vod_favlist"
            const val VIDEO_FILTER = "/api/json/{type}"
            const val VOD_INFO = "/api/json/vod_info"
            const val SETTINGS = "/api/json/settings"
            const val SETTINGS_SET = "/api/json/settings_set"
            const val VOD_GET_URL = "/api/json/vod_geturl"
            const val EPG_LIST = "/api/json/epg"
            /**
             * The device name is part of the constant, so callers add no query parameters for this
             * check.
             */
            const val CHECK_NEW_VERSION = "/api/json/get_current_app_version?device=androidmobilev2"

        }

    }

    class API_SETTINGS {

        companion object {

            /**
             * These are setting names rather than paths, kept apart from the endpoint constants in
             * their own nested class.
             */
            const val PCODE = "pcode"

            const val TIMEZONE = "timezone"
            const val BITRATE = "bitrate"
            const val BITRATE_HD = "bitratehd"
            const val ARCHIVE_BITRATE_SD = "archivebitratesd"
            const val ARCHIVE_BITRATE_HD = "archivebitratehd"
            const val TIMESHIFT = "timeshift"
            const val VOD_BITRATE = "vod_bitrate"
            const val HTTP_CACHING = "http_caching"
            const val STREAM_SERVER = "stream_server"

        }

    }

}
