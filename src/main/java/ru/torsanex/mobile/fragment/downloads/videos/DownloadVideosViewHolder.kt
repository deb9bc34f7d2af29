/*
 * Fills one row of the downloaded-videos list from a VideoEntity, then asks the shared Fetch
 * instance for that download's record and shows its status on the row's DownloadButton. The text
 * and icon are set at once, but the button state arrives later through a callback. The row's tag
 * links each answer to the bind that asked for it. bind must run before downloadButton is read,
 * since that field is only assigned there.
 */
package ru.torsanex.mobile.fragment.downloads.videos

import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func2

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.db.downloads.video.VideoEntity
import ru.torsanex.mobile.network.image_loading.GlideImageHelper
import ru.torsanex.mobile.utils.Constants
import ru.torsanex.mobile.utils.formatMsToHourMinutes
import ru.torsanex.mobile.view.DownloadButton

class DownloadVideosViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Reassigned on every bind; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var downloadButton: DownloadButton

    /**
     * Returns the Fetch instance from getDownload; the adapter calls bind and discards this value.
     */
    fun bind(video: VideoEntity): Fetch {

        downloadButton = itemView.findViewById(R.id.btnDloadVideoStatus)

        itemView.context?.let {
            val imageHelper = GlideImageHelper(it)
            imageHelper.displayImageCircled(video.videoIcon, 0, itemView.findViewById(R.id.ivDloadVideoLogo))
        }

        itemView.findViewById<TextView>(R.id.tvDloadVideoDuration).text = video.duration.formatMsToHourMinutes()
        itemView.findViewById<TextView>(R.id.tvDloadVideoQuality).text = video.quality
        itemView.findViewById<TextView>(R.id.tvDloadVideoTitle).text = video.title

        // The else branch must restore VISIBLE because a recycled row may still be hidden from an
        // earlier video with an empty name.
        if(video.name.isEmpty()){
            itemView.findViewById<TextView>(R.id.tvDloadVideoName).visibility = View.GONE
        }else{
            itemView.findViewById<TextView>(R.id.tvDloadVideoName).text = video.name
            itemView.findViewById<TextView>(R.id.tvDloadVideoName).visibility = View.VISIBLE
        }

        val downloadButtonReference = itemView.findViewById<DownloadButton>(R.id.btnDloadVideoStatus)
        // The row's current video, so a lookup that returns after the row was bound to another
        // video is ignored.
        itemView.tag = video

        return AppMain.fetch.getDownload(video.downloadId, object : Func2<Download?> {
            override fun call(download: Download?) {
                // An identity check, so even an equal but separate entity bound later makes this
                // answer stale.
                if (itemView.tag !== video) return

                // When Fetch has no record for this id, the button shows the default state.
                val status = download?.status
                if(status != null) {
                    // Statuses not listed below show the default state.
                    when(status) {
                        // NONE and ADDED both map to the waiting state.
                        Status.NONE -> downloadButtonReference.setState(DownloadButton.State.WAITING_DOWNLOAD)
                        Status.ADDED -> downloadButtonReference.setState(DownloadButton.State.WAITING_DOWNLOAD)
                        Status.QUEUED -> downloadButtonReference.setState(DownloadButton.State.QUEUE)
                        Status.DOWNLOADING -> {
                            downloadButtonReference.setState(DownloadButton.State.DOWNLOADING)
                            // Fetch's progress value is passed to the button unchanged.
                            downloadButtonReference.setProgress(download.progress)
                        }
                        Status.PAUSED -> {
                            downloadButtonReference.setState(DownloadButton.State.PAUSE)
                            downloadButtonReference.setProgress(download.progress)
                        }
                        Status.FAILED -> {
                            downloadButtonReference.setState(DownloadButton.State.ERROR)
                        }
                        Status.COMPLETED -> {
                            // A completed download smaller than 200 bytes is treated as failed
                            if(download.total < Constants.BYTES_200) {
                                downloadButtonReference.setState(DownloadButton.State.ERROR)
                            } else {
                                downloadButtonReference.setState(DownloadButton.State.DOWNLOADED)
                            }
                        }

                        else -> {
                            downloadButtonReference.setState(DownloadButton.State.DEFAULT)
                        }
                    }
                } else downloadButtonReference.setState(DownloadButton.State.DEFAULT)

                // Logs null when Fetch had no record for the id.
                Log.d("Fetch", "Adapter : " + download?.progress)
            }
        })
    }
}
