/*
 * Describes one programme-guide entry with its time span and archive flag. isAvailable tells
 * whether it has already ended.
 */
package ru.torsanex.mobile.adapters.items

import java.util.Date

import ru.torsanex.mobile.pojo.Epg

class EpgItem(
    val start: Long,
    val finish: Long,
    val name: String,
    val haveArchive: Boolean,
    var downloadId: Int? = null,
    val channel: String?,
    val channelId: String,
    val date: Long
) {

    /**
     * Copies start, stop and name from Epg; channel, channelId and date default when not given.
     */
    constructor(
        epg: Epg,
        haveArchive: Boolean,
        channel: String? = null,
        channelId: String = "",
        date: Long = 0
    ) : this(
        start = epg.ut_start,
        finish = epg.ut_stop,
        name = epg.progname,
        haveArchive = haveArchive,
        downloadId = null,
        channel = channel,
        channelId = channelId,
        date = date
    )

    fun isAvailable(): Boolean {
        var available = false
        // finish is in seconds and is scaled to milliseconds to match Date().time; e.g. finish
        // 1000 gives 1,000,000 ms, and the entry becomes available only once now is strictly past
        // that.
        val diff: Long = Date().time - finish * 1000
        if (diff > 0) {
            available = true
        }
        return available
    }
}
