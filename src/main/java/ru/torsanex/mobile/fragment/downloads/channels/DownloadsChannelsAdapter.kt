/*
 * Shows downloaded or downloading channel recordings as a list, and turns taps on each row's
 * download button into pause, resume, delete or retry actions on the shared fetch instance. The
 * rows come from dataSet, which prependData replaces as a whole using a DiffUtil comparison so
 * that only changed rows are animated. Playback and confirmed deletion are handed to the
 * DownloadsChannelSelector supplied by the owner. updateItem lets progress callbacks redraw one
 * row, found by its download id.
 */
package ru.torsanex.mobile.fragment.downloads.channels

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.view.DownloadButton

class DownloadsChannelsAdapter(val downloadsChannelSelector: DownloadsChannelSelector) :
    RecyclerView.Adapter<DownloadChannelsViewHolder>() {

    /**
     * Never mutated in place: each change builds a new list and assigns it before the notify call,
     * so the counts RecyclerView sees match getItemCount.
     */
    private var dataSet: List<ChannelEntity> = listOf()
    private var idMap: MutableMap<ChannelEntity, Int> = mutableMapOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadChannelsViewHolder {
        return DownloadChannelsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_downloads_channels,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = dataSet.size

    /**
     * Recycled holders get fresh listeners on each bind, so every lambda captures the channel now
     * shown in this row rather than an earlier one.
     */
    override fun onBindViewHolder(holder: DownloadChannelsViewHolder, position: Int) {
        val channel = dataSet[position]
        idMap[channel] = holder.adapterPosition

        holder.bind(channel)
        holder.itemView.setOnClickListener { downloadsChannelSelector.onChannelSelected(channel) }

        holder.downloadButton.setOnClickListener {
            // The action depends on the button's current state. A queued download is deleted at
            // once without asking. A finished one goes through deleteVideo, where the owner can
            // confirm first.
            when (holder.downloadButton.currentState) {
                DownloadButton.State.QUEUE -> {
                    AppMain.fetch.delete(channel.downloadId)
                }
                DownloadButton.State.DOWNLOADING -> {
                    // The button state is switched before the fetch call, so the row shows the new
                    // state before any fetch callback redraws it.
                    holder.downloadButton.setState(DownloadButton.State.PAUSE)
                    AppMain.fetch.pause(channel.downloadId)
                }
                DownloadButton.State.PAUSE -> {
                    holder.downloadButton.setState(DownloadButton.State.DOWNLOADING)
                    AppMain.fetch.resume(channel.downloadId)
                }
                DownloadButton.State.DOWNLOADED -> {
                    downloadsChannelSelector.deleteVideo(channel)
                }
                DownloadButton.State.ERROR -> {
                    // An errored row is shown as waiting and its download id is passed to
                    // FetchManager.
                    holder.downloadButton.setState(DownloadButton.State.WAITING_DOWNLOAD)
                    FetchManager.updateChannelFailedDownload(channel.downloadId)
                }
                else -> {}
            }
        }
        holder.downloadButton.setOnLongClickListener {
            // Returning true consumes the long press only in the three active or failed states.
            // Any other state returns false and leaves the event unhandled.
            when (holder.downloadButton.currentState) {
                DownloadButton.State.DOWNLOADING -> {
                    downloadsChannelSelector.deleteVideo(channel)
                    true
                }
                DownloadButton.State.PAUSE -> {
                    downloadsChannelSelector.deleteVideo(channel)
                    true
                }
                DownloadButton.State.ERROR -> {
                    downloadsChannelSelector.deleteVideo(channel)
                    true
                }
                else -> false
            }
        }
    }

    fun clearData() {
        dataSet = listOf()
        notifyDataSetChanged()
    }

    fun prependItem(item: ChannelEntity) {
        dataSet = listOf(item) + dataSet
        notifyItemInserted(0)
    }

    fun appendItem(item: ChannelEntity) {
        dataSet = dataSet + item
        notifyItemInserted(dataSet.size - 1)
    }

    /**
     * Despite the name, this replaces the whole list. If the list is empty it inserts every row,
     * for example 5 new items notify range 0 to 5. Otherwise it animates only the differences.
     */
    fun prependData(newDataSet: List<ChannelEntity>) {
        if (dataSet.isEmpty()) {
            dataSet = newDataSet
            notifyItemRangeInserted(0, newDataSet.size)
        } else {
            // calculateDiff runs synchronously, so the callback still reads the old dataSet. The
            // new list must be assigned only afterwards, as on the dispatch lines below.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return dataSet.size
                }

                override fun getNewListSize(): Int {
                    return newDataSet.size
                }

                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Rows are matched by id, so an entity whose id stays the same is treated as
                    // the same row even if other fields change.
                    return dataSet[oldItemPosition].id == newDataSet[newItemPosition].id
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    val item = newDataSet[newItemPosition]
                    val old = dataSet[oldItemPosition]

                    // A matched row is redrawn only if one of these fields differs. Fields not
                    // listed here do not trigger a redraw on their own.
                    return item.downloadId == old.downloadId &&
                            item.channelName == old.channelName &&
                            item.channelIcon == old.channelIcon &&
                            item.etime == old.etime &&
                            item.stime == old.stime &&
                            item.program == old.program &&
                            item.folder == old.folder &&
                            item.channelId == old.channelId &&
                            item.programDate == old.programDate
                }

            })

            dataSet = newDataSet
            diffResult.dispatchUpdatesTo(this)
        }
    }

    /**
     * Clearing first sends prependData down its empty branch, so every row is re-inserted with no
     * diff.
     */
    fun reloadData(dataSet: List<ChannelEntity>) {
        clearData()
        prependData(dataSet)
    }

    fun updateItem(downloadId: Int) {
        // Redraws the first row whose downloadId matches. Rows sharing a download id beyond the
        // first are not refreshed.
        notifyItemChanged(dataSet.indexOfFirst { it.downloadId == downloadId })
    }

    fun appendData(dataSet: List<ChannelEntity>) {
        // The old size is captured first because it becomes the start index of the inserted range.
        val toIndex = this.dataSet.size
        this.dataSet = this.dataSet + dataSet
        notifyItemRangeInserted(toIndex, dataSet.size)
    }

}
