/*
 * A RecyclerView adapter that lists video files, each with a download button whose state follows
 * the Fetch download linked to the row. submitList stores the items. Each bind records the row's
 * position in idMap and wires tap and long-press handlers, which act on the button's current state
 * by pausing, resuming or deleting in Fetch or by calling the two constructor callbacks.
 * FileHolder.bind first links the item to a stored download through the downloads database, then
 * asks Fetch for that download and sets the button once the answer arrives. The updateItem
 * overloads redraw one row, found by item or by download id.
 */
package ru.torsanex.mobile.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func2

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.items.FileItem
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.utils.Constants
import ru.torsanex.mobile.utils.DateUtil
import ru.torsanex.mobile.utils.isNotNullAndEmpty
import ru.torsanex.mobile.utils.VideoFormatTextUtil
import ru.torsanex.mobile.view.DownloadButton

/**
 * fileClicked receives the item, its bound position, a flag that is true only when the tap came
 * from the download button in DEFAULT state, and the holder. deleteVideo runs on a tap in
 * DOWNLOADED state and on a long press in DOWNLOADING, PAUSE or ERROR state.
 */
class FilesAdapter(
    private val fileClicked: (FileItem, Int, isDownloadBtn: Boolean, holder: FileHolder) -> Unit,
    private val deleteVideo: (FileItem) -> Unit
) :
    RecyclerView.Adapter<FilesAdapter.FileHolder>() {
    /**
     * Maps each bound item to its last recorded adapter position and is looked up with FileItem's
     * own equality. Only rows bound since the last submitList have an entry.
     */
    private val idMap = mutableMapOf<FileItem, Int>()
    /**
     * Stays null until submitList is first called, so getItemCount returns 0 before then.
     */
    private var list: List<FileItem>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_video_file, parent, false)
        return FileHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        list?.let {
            val item = it[position]
            // Records the position so updateItem(FileItem) and getPositionByItem can find this row
            // later.
            idMap[item] = holder.adapterPosition
            holder.bind(item)
            // Listeners are set again on every bind, so their closures capture the item now shown
            // rather than one from a recycled row.
            holder.itemView.setOnClickListener { _ ->
                fileClicked(item, position, false, holder)
            }
            // Most branches set the button state at once, before Fetch reports back; a later bind
            // corrects it from Fetch's status. If the item has no downloadId, only the button
            // changes.
            holder.downloadButton.setOnClickListener { _ ->
                when (holder.downloadButton.currentState) {
                    DownloadButton.State.DOWNLOADING -> {
                        holder.downloadButton.setState(DownloadButton.State.PAUSE)
                        // Tapping DOWNLOADING pauses the download in Fetch and shows PAUSE.
                        item.downloadId?.let { id -> AppMain.fetch.pause(id) }
                    }
                    DownloadButton.State.DEFAULT -> {
                        fileClicked(item, position, true, holder)
                    }
                    DownloadButton.State.PAUSE -> {
                        // Tapping PAUSE resumes the download in Fetch and shows DOWNLOADING.
                        holder.downloadButton.setState(DownloadButton.State.DOWNLOADING)
                        item.downloadId?.let { id ->
                            AppMain.fetch.resume(id)
                        }
                    }
                    DownloadButton.State.DOWNLOADED -> {
                        deleteVideo(item)
                    }
                    DownloadButton.State.QUEUE -> {
                        // Tapping QUEUE cancels the download: it is deleted from Fetch and from
                        // the downloads database, and the button returns to DEFAULT.
                        holder.downloadButton.setState(DownloadButton.State.DEFAULT)
                        item.downloadId?.let { id ->
                            AppMain.fetch.delete(id)
                            DownloadsDatabase.removeVideoByDownloadId(id)
                        }
                    }
                    DownloadButton.State.ERROR -> {
                        // Tapping ERROR shows WAITING_DOWNLOAD and passes the download id to
                        // FetchManager for its failed-download handling. States with no branch,
                        // such as WAITING_DOWNLOAD, ignore the tap.
                        holder.downloadButton.setState(DownloadButton.State.WAITING_DOWNLOAD)
                        item.downloadId?.let { id ->
                            FetchManager.updateVideoFailedDownload(id)
                        }
                    }
                    else -> {
                    }
                }
            }
            // Returning true consumes the long press. Only states with a download that is running,
            // paused or failed delete the video. Every other state returns false, so the press is
            // not consumed.
            holder.downloadButton.setOnLongClickListener { v ->
                return@setOnLongClickListener when (holder.downloadButton.currentState) {
                    DownloadButton.State.DEFAULT -> {
                        false
                    }
                    DownloadButton.State.DOWNLOADED -> {
                        false
                    }
                    DownloadButton.State.DOWNLOADING -> {
                        deleteVideo(item)
                        true
                    }
                    DownloadButton.State.PAUSE -> {
                        deleteVideo(item)
                        true
                    }
                    DownloadButton.State.QUEUE -> {
                        false
                    }
                    DownloadButton.State.ERROR -> {
                        deleteVideo(item)
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

    }

    /**
     * Replaces the whole list and redraws every row. idMap is cleared, as old positions mean
     * nothing in the new list, and fills again as rows bind.
     */
    fun submitList(list: List<FileItem>) {
        this.list = list
        idMap.clear()
        notifyDataSetChanged()
    }

    /**
     * Redraws the row only if the item has an idMap entry, meaning it was bound since the last
     * submitList. Otherwise it does nothing.
     */
    fun updateItem(file: FileItem) {
        idMap[file]?.let { notifyItemChanged(it) }
    }

    /**
     * Finds the first item whose downloadId matches. Download ids are filled in by checkDownloaded
     * during bind.
     */
    fun updateItem(downloadId: Int) {
        list?.let {
            notifyItemChanged(it.indexOf(it.find { item ->
                item.downloadId == downloadId
            }))
        }
    }

    /**
     * Returns null for an item that has not been bound since the last submitList.
     */
    fun getPositionByItem(file: FileItem): Int? {
        return idMap[file]
    }

    inner class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned only when bind receives a non-null item. onBindViewHolder calls bind before its
         * listeners read this field.
         */
        lateinit var downloadButton: DownloadButton

        /**
         * Links the item to a stored video when the duration matches and the stored title equals
         * the item's filmName. Every match overwrites downloadId, so the last matching record
         * wins. When nothing matches, any earlier downloadId is kept. For example, with an empty
         * stored name and an item whose formats are only "720", a stored quality of "720" links
         * the item, while "480" does not.
         */
        fun checkDownloaded(item: FileItem?) {
            if (DownloadsDatabase.getAllVideos().isNotNullAndEmpty()) {
                DownloadsDatabase.getAllVideos()?.forEach { videoFromDb ->
                    if (item != null && item.duration == videoFromDb.duration && item.filmName == videoFromDb.title) {
                        // A stored name decides the match; otherwise a single format must match the stored quality
                        val isSameFile = when {
                            videoFromDb.name.isNotEmpty() -> videoFromDb.name == item.title
                            item.formats.size == 1 -> videoFromDb.quality == item.formats.first()
                            else -> true
                        }
                        if (isSameFile)
                            item.downloadId = videoFromDb.downloadId
                    }
                }
            }
        }

        /**
         * A null item leaves the row as it was. Otherwise the text fields are filled first, then
         * the styles, then the download state.
         */
        fun bind(item: FileItem?) {
            item?.let {
                with(itemView) {
                    downloadButton = findViewById(R.id.btnDownloadVideo)
                    // The row's current item, so a lookup that returns after the row was bound to
                    // another item is ignored.
                    tag = it
                    checkDownloaded(it)
                    findViewById<TextView>(R.id.tvFileName)?.apply {
                        text = it.title
                    }
                    findViewById<TextView>(R.id.tvFileFormat)?.apply {
                        // Converts the server format codes to user-facing labels and joins them
                        // with ", ". Two formats therefore show as "A, B".
                        text = VideoFormatTextUtil.fromServerToUserFormat(
                            context,
                            it.formats
                        ).joinToString(", ") { format -> format }
                    }
                    findViewById<TextView>(R.id.tvFileDuration)?.apply {
                        text = DateUtil.getDuration(it.duration)
                    }
                    // Unviewed files show the name and duration in bold. Viewed files use the
                    // regular styles.
                    val viewedGrayStyle = R.style.TextViewStyle_Regular_Gray
                    val viewedStyle = R.style.TextViewStyle_Regular
                    // API 23 and later take the style alone. Older versions need the context
                    // overload.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        findViewById<TextView>(R.id.tvFileName).setTextAppearance(
                            if (!it.viewed) R.style.TextViewStyle_Bold else viewedStyle
                        )
                        findViewById<TextView>(R.id.tvFileDuration).setTextAppearance(
                            if (!it.viewed) R.style.TextViewStyle_Bold_Gray else viewedGrayStyle
                        )
                    } else {
                        findViewById<TextView>(R.id.tvFileName).setTextAppearance(
                            context,
                            if (!it.viewed) R.style.TextViewStyle_Bold else viewedStyle
                        )
                        findViewById<TextView>(R.id.tvFileDuration).setTextAppearance(
                            context,
                            if (!it.viewed) R.style.TextViewStyle_Bold_Gray else viewedGrayStyle
                        )
                    }
                    // Stays null when the item has no downloadId, and the button is then reset at
                    // the end of bind. When the item has a downloadId, it holds whatever
                    // getDownload returns, and the button state comes later from the callback.
                    var fetchDownloadItem: Any? = null
                    it.downloadId?.let { downloadId ->
                        fetchDownloadItem = AppMain.fetch.getDownload(
                            downloadId,
                            object : Func2<Download?> {
                                override fun call(result: Download?) {
                                    if (tag !== it) return
                                    // A null result means Fetch has no download with this id, so
                                    // the button shows DEFAULT.
                                    val downloadStatus: Status? =
                                        when (result) {
                                            null -> null
                                            else -> result.status
                                        }
                                    if (downloadStatus == null) {
                                        findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                            DownloadButton.State.DEFAULT
                                        )
                                    } else {
                                        when (downloadStatus) {
                                            // ADDED and NONE both show WAITING_DOWNLOAD.
                                            Status.ADDED -> {
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                    DownloadButton.State.WAITING_DOWNLOAD
                                                )
                                            }
                                            // Marking a tiny completed download as ERROR means a
                                            // tap on it goes down the retry path through
                                            // FetchManager.
                                            Status.COMPLETED -> {
                                                // A completed download this small is treated as failed
                                                if (result!!.total < Constants.BYTES_200) {
                                                    findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                        DownloadButton.State.ERROR
                                                    )
                                                } else {
                                                    findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                        DownloadButton.State.DOWNLOADED
                                                    )
                                                }
                                            }
                                            // DOWNLOADING and PAUSED also push the current
                                            // progress to the button. result is non-null here
                                            // because a status was read from it.
                                            Status.DOWNLOADING -> {
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                    DownloadButton.State.DOWNLOADING
                                                )
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setProgress(
                                                    result!!.progress
                                                )
                                            }
                                            Status.FAILED -> {
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                    DownloadButton.State.ERROR
                                                )
                                            }
                                            Status.NONE -> {
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                    DownloadButton.State.WAITING_DOWNLOAD
                                                )
                                            }
                                            Status.PAUSED -> {
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                    DownloadButton.State.PAUSE
                                                )
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setProgress(
                                                    result!!.progress
                                                )
                                            }
                                            // QUEUED shows QUEUE, where a tap cancels the download
                                            // and a long press does nothing.
                                            Status.QUEUED -> {
                                                findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                                                    DownloadButton.State.QUEUE
                                                )
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                    // Logs the progress for every callback that passes the tag
                                    // check, including null results.
                                    Log.d("Fetch", "Adapter : ${result?.progress}")

                                }
                            })
                    }
                    // Runs before the Fetch callback returns, so it only covers rows with no
                    // download id or a null return from getDownload.
                    if (fetchDownloadItem == null)
                        findViewById<DownloadButton>(R.id.btnDownloadVideo).setState(
                            DownloadButton.State.DEFAULT
                        )
                }

            }
        }
    }
}
