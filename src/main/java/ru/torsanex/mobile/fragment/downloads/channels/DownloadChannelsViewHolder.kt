/*
 * Binds one saved program recording to a row in the downloads list. It fills in the time range,
 * program name, date and circled channel logo, then asks the shared Fetch instance for the
 * download by id and maps its status onto the row's DownloadButton. The lookup answers through a
 * callback, so the row's tag guards against stale results.
 */
package ru.torsanex.mobile.fragment.downloads.channels

import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status

import kotlinx.android.synthetic.main.list_item_downloads_channels.view.*

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.network.image_loading.GlideImageHelper
import ru.torsanex.mobile.utils.Constants
import ru.torsanex.mobile.utils.DateUtil
import ru.torsanex.mobile.view.DownloadButton

class DownloadChannelsViewHolder(itemView: View):
    RecyclerView.ViewHolder(itemView) {

    /**
     * Set on each bind to the row's status button, so callers can reach it after bind has run;
     * reading it before the first bind throws.
     */
    lateinit var downloadButton: DownloadButton
    /**
     * Returns the Fetch instance from getDownload rather than the download itself, whose status
     * arrives later in the callback.
     */
    fun bind(channel: ChannelEntity): Fetch {
        downloadButton = itemView.btnDloadChannelStatus
        // stime and etime are multiplied by 1000 before DateUtil.getEpgTime formats them.
        itemView.tvDloadChannelTimeStart.text = DateUtil.getEpgTime(channel.stime*1000)
        itemView.tvDloadChannelTimeFinish.text = DateUtil.getEpgTime(channel.etime*1000)
        itemView.tvDloadChannelName.text = channel.program
        itemView.tvDloadProgramDate.text = channel.programDate
        itemView.context?.let {
            GlideImageHelper(it)
                .displayImageCircled(channel.channelIcon, 0, itemView.ivDloadChannelLogo)
        }


        // The row's current channel, so a lookup that returns after the row was bound to another
        // channel is ignored.
        itemView.tag = channel
        return AppMain.fetch.getDownload(channel.downloadId) { download: Download? ->
            if (itemView.tag !== channel) return@getDownload
            when (download?.status) {
                // NONE and ADDED both show as waiting; progress is only pushed for DOWNLOADING and
                // PAUSED.
                Status.NONE ->
                    itemView.btnDloadChannelStatus.setState(DownloadButton.State.WAITING_DOWNLOAD)
                Status.ADDED->
                    itemView.btnDloadChannelStatus.setState(DownloadButton.State.WAITING_DOWNLOAD)
                Status.QUEUED ->
                    itemView.btnDloadChannelStatus.setState(DownloadButton.State.QUEUE)
                Status.DOWNLOADING-> {
                    itemView.btnDloadChannelStatus.setState(DownloadButton.State.DOWNLOADING)
                    itemView.btnDloadChannelStatus.setProgress(download.progress)
                }
                Status.PAUSED-> {
                    itemView.btnDloadChannelStatus.setState(DownloadButton.State.PAUSE)
                    itemView.btnDloadChannelStatus.setProgress(download.progress)
                }
                Status.FAILED->
                    itemView.btnDloadChannelStatus.setState(DownloadButton.State.ERROR)
                // A completed download smaller than 200 bytes is shown as failed
                Status.COMPLETED ->
                    if (download.total < Constants.BYTES_200)
                        itemView.btnDloadChannelStatus.setState(DownloadButton.State.ERROR)
                    else
                        itemView.btnDloadChannelStatus.setState(DownloadButton.State.DOWNLOADED)
                // No download with this id, or a status not listed above.
                else -> itemView.btnDloadChannelStatus.setState(DownloadButton.State.DEFAULT)
            }
            // Logs null progress when no download was found.
            Log.d("Fetch", "Adapter : "+download?.progress)
        }
    }

}
