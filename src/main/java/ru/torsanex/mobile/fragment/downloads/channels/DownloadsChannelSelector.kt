/*
 * Callbacks a channel row uses to request deletion or report selection.
 */
package ru.torsanex.mobile.fragment.downloads.channels

import ru.torsanex.mobile.db.downloads.channel.ChannelEntity

interface DownloadsChannelSelector {
    fun deleteVideo(channel: ChannelEntity)
    fun onChannelSelected(channel: ChannelEntity)

}
