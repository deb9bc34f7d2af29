/*
 * Channel record with program-guide fields and an icon URL rewrite.
 */
package ru.torsanex.mobile.pojo

class Channel(
    val id: String,
    val name: String,
    val icon_url: String,
    val epg_progname: String,
    val epg_start: String,
    val epg_end: String,
    val is_video: Int,
    val protected: Int,
    val have_archive: Int
) {
    /**
     * String.replace swaps every "http:" occurrence, not only the scheme; https URLs pass through
     * unchanged.
     */
    fun getHttpsUrl(): String {
        return icon_url.replace("http:", "https:")
    }
}
