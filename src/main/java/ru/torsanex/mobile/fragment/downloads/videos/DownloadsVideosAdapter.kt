/*
 * Backs the downloaded-videos list. It holds a list of VideoEntity that is replaced, not edited,
 * on each change, and it binds rows through DownloadVideosViewHolder. Taps on a row and on its
 * DownloadButton become Fetch calls, FetchManager calls or DownloadsVideoSelector callbacks.
 * Button handlers read the button's state when clicked, so the action follows whatever status the
 * holder's async lookup or an earlier tap last set. Every mutator swaps in the new list before
 * sending the matching notify call, so the notified positions describe the current list.
 */
package ru.torsanex.mobile.fragment.downloads.videos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.db.downloads.video.VideoEntity
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.view.DownloadButton

class DownloadsVideosAdapter(val downloadsVideoSelector: DownloadsVideoSelector) : RecyclerView.Adapter<DownloadVideosViewHolder>() {

    /**
     * Each mutator assigns a new list before notifying.
     */
    private var dataSet: List<VideoEntity> = listOf()

    private var idMap: MutableMap<VideoEntity, Int> = mutableMapOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadVideosViewHolder {
        return DownloadVideosViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_downloads_videos, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: DownloadVideosViewHolder, position: Int) {

        // Position is within range because getItemCount reports this list's size.
        val downloadEntry: VideoEntity = dataSet[position]
        idMap[downloadEntry] = holder.adapterPosition
        holder.bind(downloadEntry)

        // Listeners are set again on every bind, so each handler captures the entity for this row
        // and replaces the handlers left from the holder's previous use.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                downloadsVideoSelector.onVideoSelected(downloadEntry)

            }
        })

        holder.downloadButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // The action depends on the button state at tap time; states not listed here do
                // nothing.
                when(holder.downloadButton.currentState) {

                    DownloadButton.State.QUEUE -> {
                        // The button is left as it is; it changes when the row is next bound.
                        AppMain.fetch.delete(downloadEntry.downloadId)
                    }

                    DownloadButton.State.DOWNLOADING -> {

                        // The button flips before the Fetch call, so the next tap resumes even if
                        // the row is not rebound in between.
                        holder.downloadButton.setState(DownloadButton.State.PAUSE)
                        AppMain.fetch.pause(downloadEntry.downloadId)

                    }

                    DownloadButton.State.PAUSE -> {

                        holder.downloadButton.setState(DownloadButton.State.DOWNLOADING)
                        AppMain.fetch.resume(downloadEntry.downloadId)

                    }

                    DownloadButton.State.ERROR -> {

                        // Shows waiting at once and leaves the retry to FetchManager.
                        holder.downloadButton.setState(DownloadButton.State.WAITING_DOWNLOAD)
                        FetchManager.updateVideoFailedDownload(downloadEntry.downloadId);

                    }

                    DownloadButton.State.DOWNLOADED -> {

                        downloadsVideoSelector.deleteVideo(downloadEntry)

                    }

                    else -> {

                    }
                }
            }
        })



        // A long press offers delete only for DOWNLOADING, PAUSE and ERROR and consumes the event.
        // Returning false leaves it unconsumed, so Android still delivers the normal tap on
        // release.
        holder.downloadButton.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {

                when(holder.downloadButton.currentState) {

                    DownloadButton.State.DOWNLOADING -> {

                        downloadsVideoSelector.deleteVideo(downloadEntry)

                        return true

                    }

                    DownloadButton.State.PAUSE -> {

                        downloadsVideoSelector.deleteVideo(downloadEntry)

                        return true

                    }
                    DownloadButton.State.ERROR -> {

                        downloadsVideoSelector.deleteVideo(downloadEntry)

                        return true

                    }

                    else -> {

                        return false

                    }
                }
            }
        })
    }

    fun clearData() {
        dataSet = listOf()
        // The whole list is dropped, so no finer change notice applies.
        notifyDataSetChanged()
    }

    fun prependItem(item: VideoEntity) {
        dataSet = listOf(item) + dataSet
        notifyItemInserted(0)
    }

    fun appendItem(item: VideoEntity) {
        dataSet = dataSet + item
        // For example, a list of three becomes four and index 3 is reported.
        notifyItemInserted(dataSet.size - 1)
    }

    /**
     * Despite the name, this replaces the whole list with the given one. The parameter hides the
     * property, so this.dataSet is the old list and dataSet is the new one. An empty old list
     * takes a plain range insert; otherwise DiffUtil works out the moves, inserts and removals.
     */
    fun prependData(dataSet: List<VideoEntity>) {

        if(this.dataSet.isEmpty()){
            this.dataSet = dataSet
            notifyItemRangeInserted(0, dataSet.count())
        }else{
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return this@DownloadsVideosAdapter.dataSet.size
                }

                override fun getNewListSize(): Int {
                    return dataSet.size
                }

                // Rows match by id. Contents match only when every field listed below is equal, so
                // a change in any of them rebinds the row.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return this@DownloadsVideosAdapter.dataSet[oldItemPosition].id == dataSet[newItemPosition].id
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

                    val newVideo = dataSet[newItemPosition]
                    val oldVideo = this@DownloadsVideosAdapter.dataSet[oldItemPosition]
                    return newVideo.downloadId == oldVideo.downloadId
                            && newVideo.duration == oldVideo.duration
                            && newVideo.name == oldVideo.name
                            && newVideo.quality == oldVideo.quality
                            && newVideo.title == oldVideo.title
                            && newVideo.videoIcon == oldVideo.videoIcon
                            && newVideo.videoId == oldVideo.videoId
                }
            })

            // Assigned before dispatch, because the dispatched notices can trigger rebinds that
            // read dataSet at new positions.
            this.dataSet = dataSet
            result.dispatchUpdatesTo(this)
        }
    }

    fun appendData(dataSet: List<VideoEntity>) {
        val oldSize = this.dataSet.size
        this.dataSet = this.dataSet + dataSet
        // For example, five old items plus three new ones gives notifyItemRangeInserted(5, 3).
        notifyItemRangeInserted(oldSize, dataSet.size)
    }

    fun reloadData(dataSet: List<VideoEntity>) {
        // Clearing first makes prependData take its empty branch, so the reload is a full reset
        // plus one range insert with no diff.
        clearData()
        prependData(dataSet)
    }

    fun updateItem(downloadId: Int) {
        // Rebinds the first row with this downloadId, which reruns the holder's Fetch lookup and
        // refreshes its button. When no row matches, indexOfFirst yields -1.
        this.notifyItemChanged(dataSet.indexOfFirst { it.downloadId == downloadId })
    }
}
