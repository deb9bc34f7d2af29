/*
 * Shows EPG programme rows in a RecyclerView, each with a download button whose state follows a
 * Fetch download found by the item's downloadId. Binding first matches the item against the
 * records in DownloadsDatabase to fill in downloadId. It then asks AppMain.fetch for that download
 * and maps its status to a button state. Taps on the button move through that state machine and
 * call the fetch client, FetchManager, the database or the constructor callbacks. submitList
 * resets the selection and the item-to-position map, so updateItem(epg) only reaches rows bound
 * since the last submit.
 */
package ru.torsanex.mobile.adapters

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tonyodev.fetch2.Status
import kotlinx.android.synthetic.main.list_item_epg.view.*
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.items.EpgItem
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.utils.Constants
import ru.torsanex.mobile.utils.DateUtil
import ru.torsanex.mobile.utils.isNotNullAndEmpty
import ru.torsanex.mobile.view.DownloadButton

class EpgAdapter(private val epgClicked: (epg: EpgItem, position: Int) -> Unit,
                 private val downloadClicked: (epg: EpgItem, position: Int) -> Unit,
                 private val deleteVideo: (epg: EpgItem) -> Unit,
) : RecyclerView.Adapter<EpgAdapter.EpgHolder>() {

    /**
     * Stays null until submitList is called; getItemCount reports 0 until then.
     */
    private var list: List<EpgItem>? = null
    /**
     * Maps an item to the position it was last bound at. Each bind overwrites the entry, and
     * submitList clears the map.
     */
    private var idMap : MutableMap<EpgItem, Int> = mutableMapOf()
    /**
     * -1 means no row is highlighted; bind compares it with the holder's adapterPosition.
     */
    private var currentSelection = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_epg, parent, false)
        return EpgHolder(itemView)
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onBindViewHolder(holder: EpgHolder, position: Int) {
        list?.let {
            val epg = it[position]
            // If two equal items are bound, the later bind overwrites the earlier entry.
            idMap[epg] = holder.adapterPosition
            holder.bind(epg)

            // Both listeners capture the position from this bind.
            holder.itemView.setOnClickListener { epgClicked(epg, position) }

            holder.downloadButton.setOnClickListener {

                when (holder.downloadButton.currentState) {
                    DownloadButton.State.DEFAULT -> {
                        // The button shows WAITING_DOWNLOAD at once, before the callback starts
                        // the download.
                        holder.downloadButton.setState(DownloadButton.State.WAITING_DOWNLOAD)
                        downloadClicked(epg, position)
                    }
                    DownloadButton.State.DOWNLOADING -> {
                        holder.downloadButton.setState(DownloadButton.State.PAUSE)
                        // Pause and resume reach Fetch only when the item already has a
                        // downloadId; otherwise only the button changes.
                        epg.downloadId?.let {
                            AppMain.fetch.pause(it)
                        }
                    }
                    DownloadButton.State.PAUSE -> {
                        holder.downloadButton.setState(DownloadButton.State.DOWNLOADING)
                        epg.downloadId?.let {
                            AppMain.fetch.resume(it)
                        }
                    }
                    DownloadButton.State.DOWNLOADED -> {
                        deleteVideo(epg)
                    }
                    // An errored row goes back to waiting and hands its download id to
                    // FetchManager to retry.
                    DownloadButton.State.ERROR -> {
                        holder.downloadButton.setState(DownloadButton.State.WAITING_DOWNLOAD)
                        epg.downloadId?.let {
                            FetchManager.updateChannelFailedDownload(it)
                        }
                    }
                    // A tap on a queued row cancels it: it deletes the Fetch download, removes the
                    // database record and resets the button to DEFAULT.
                    DownloadButton.State.QUEUE -> {
                            holder.downloadButton.setState(DownloadButton.State.DEFAULT)
                            epg.downloadId?.let {
                                AppMain.fetch.delete(it)
                                DownloadsDatabase.removeChannelByDownloadId(it)
                            }
                    }
                    else -> {}
                }

            }

            // Returning true consumes the long press only in the three states that can be deleted;
            // in other states it returns false, so the press is not consumed.
            holder.downloadButton.setOnLongClickListener {
                when (holder.downloadButton.currentState) {
                    DownloadButton.State.DOWNLOADING,
                    DownloadButton.State.PAUSE,
                    DownloadButton.State.ERROR -> {
                        deleteVideo(epg)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    fun submitList(list: List<EpgItem>) {
        this.list = list
        currentSelection = -1
        idMap.clear()
        notifyDataSetChanged()
    }

    /**
     * Only the new position is notified, so a row highlighted before keeps its background until it
     * is bound again.
     */
    fun setSelection(position: Int) {
        currentSelection = position
        notifyItemChanged(position)
    }

    fun updateItem(epg: EpgItem) {
        val id = idMap[epg]
        id?.let{ notifyItemChanged(it) }
    }

    /**
     * find returns the first item with this downloadId and indexOf gives its position; with no
     * match pos is -1.
     */
    fun updateItem(id: Int) {
        list?.let {
            val pos = it.indexOf(it.find { it.downloadId == id })
            notifyItemChanged(pos)
        }
    }

    fun getPositionByItem(epg: EpgItem): Int? {
        return idMap[epg]
    }

    /**
     * The id is the position itself, so an item's id changes whenever its position changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type, so a holder is only recycled for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class EpgHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var downloadButton: DownloadButton

        /**
         * Scans every stored channel record. When several records match, the last one sets
         * downloadId. With no match, any downloadId the item already has is left as it is.
         */
        private fun checkDownloaded(epg: EpgItem) {
            if (DownloadsDatabase.getAllChannels().isNotNullAndEmpty()) {
                for (channel in DownloadsDatabase.getAllChannels().orEmpty()) {
                    if ((epg.channelId == channel.channelId) &&
                        (epg.name == channel.program) &&
                        (epg.start == channel.stime) &&
                        (epg.finish == channel.etime) &&
                        (DateUtil.getDate(epg.date) == channel.programDate)) {
                        epg.downloadId = channel.downloadId
                    }
                }
            }
        }

        fun bind(epg: EpgItem?) {
            epg ?: return

            // Must run before onBindViewHolder sets the listeners, because downloadButton is
            // lateinit.
            downloadButton = itemView.btnDownloadProgram
            checkDownloaded(epg)

            itemView.tvEpgName?.text = epg.name
            itemView.tvEpgTimeStart?.text = DateUtil.getEpgTime(epg.start * 1000)
            itemView.tvEpgTimeFinish?.text = DateUtil.getEpgTime(epg.finish * 1000)

            // Uses the holder's adapterPosition, which was set before bind, so the row compares
            // with the current selection.
            if (adapterPosition == currentSelection) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.dark_sky_blue_20))
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
            }

            // The button is shown only for programmes that have an archive and are available;
            // INVISIBLE still keeps its space in the layout.
            if (epg.haveArchive && epg.isAvailable()) {
                itemView.btnDownloadProgram.visibility = View.VISIBLE
                // Without a downloadId the elvis branch resets the button to DEFAULT. Otherwise
                // the Fetch lookup runs in a callback, so the state is set after bind returns.
                epg.downloadId?.let { downloadId ->
                    AppMain.fetch.getDownload(downloadId) {
                        // A null result means Fetch has no download with this id, so the button
                        // goes back to DEFAULT.
                        if (it == null) {
                            itemView.btnDownloadProgram?.setState(DownloadButton.State.DEFAULT)
                        } else {
                            when (it.status) {
                                // NONE and ADDED both show as waiting; the progress bar is only
                                // updated while downloading or paused.
                                Status.NONE, Status.ADDED -> itemView.btnDownloadProgram?.setState(
                                    DownloadButton.State.WAITING_DOWNLOAD
                                )
                                Status.QUEUED -> itemView.btnDownloadProgram?.setState(
                                    DownloadButton.State.QUEUE
                                )
                                Status.DOWNLOADING -> {
                                    itemView.btnDownloadProgram?.setState(DownloadButton.State.DOWNLOADING)
                                    itemView.btnDownloadProgram?.setProgress(it.progress)
                                }
                                Status.COMPLETED -> {
                                    // A completed download smaller than 200 bytes is shown as an error
                                    if (it.total < Constants.BYTES_200) {
                                        itemView.btnDownloadProgram?.setState(DownloadButton.State.ERROR)
                                    } else {
                                        itemView.btnDownloadProgram?.setState(DownloadButton.State.DOWNLOADED)
                                    }
                                }
                                Status.PAUSED -> {
                                    itemView.btnDownloadProgram?.setState(DownloadButton.State.PAUSE)
                                    itemView.btnDownloadProgram?.setProgress(it.progress)
                                }
                                Status.FAILED -> itemView.btnDownloadProgram?.setState(
                                    DownloadButton.State.ERROR
                                )
                                else -> {}
                            }
                        }
                        Log.d("Fetch", "Adapter : ${it?.progress}")
                    }
                } ?: itemView.btnDownloadProgram.setState(DownloadButton.State.DEFAULT)
            } else itemView.btnDownloadProgram.visibility = View.INVISIBLE
        }
    }
}
