/*
 * Defines the string keys for putting values into Android Bundles or Intent extras and reading
 * them back, so the writing side and the reading side use one spelling. The keys live in the
 * companion object and are read as BundleIds.NAME.
 */
package ru.torsanex.mobile.utils

class BundleIds {
    companion object {
        val CHANNEL_ID = "channel_id"
        /**
         * The stored key is "channel_image", not the property name.
         */
        val CHANNEL_LOGO = "channel_image"
        val CHANNEL_NAME = "channel_name"
        val CHANNEL_HAVE_ARCHIVE = "channel_have_archive"
        val CHANNEL_URL = "channel_url"
        val CHANNEL_PROTECTED = "channel_protected"
        val IS_LOCAL_VIDEO = "is_local_video"
        val DIALOG_TITLE = "dialog_title"
        val ALL_FILTERS = "dialog_all_filters"
        val SELECTED_FILTERS = "dialog_selected_filters"
        val DIALOG_REQUEST_CODE = "dialog_request_code"
        val FILTER_DATA = "filter_data"
        val FILTER_LIST_GENRES = "genresList"
        val FILTER_LIST_TYPES = "typesList"
        val FILTER_LIST_YEARS = "yearsList"
        val FILTER_LIST_RATE_I = "rateIList"
        val FILTER_LIST_RATE_K = "rateKList"
        val VIDEO_ID = "video_id"
        val VIDEO_DATA = "video_data"
        val DELETED_FAV_LIST = "deleted_fav_list"
        val VIDEO_IS_FAV = "video_is_fav"
        val EXO_POSITION = "exo_position"
    }
}
