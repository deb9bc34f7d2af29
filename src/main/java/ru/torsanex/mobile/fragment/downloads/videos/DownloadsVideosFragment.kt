/*
 * Shows the downloaded videos as a list and keeps it in step with the Fetch download manager. The
 * database's video list feeds downloadsVideosUpdated, which fills the adapter. A Fetch listener
 * registered in onStart redraws single rows as downloads progress, pause or fail. Deleting goes
 * through a confirmation dialog to Fetch, whose onDeleted callback then removes the database row.
 * Scrolling slides the parent fragment's floating menu out of view and back.
 */
package ru.torsanex.mobile.fragment.downloads.videos

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error

import kotlinx.android.synthetic.main.fragment_downloads_videos.view.*

import org.jetbrains.anko.startActivity

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.ExoFullscreenActivity
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.db.downloads.video.VideoEntity
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.fetch.AppFetchListener
import ru.torsanex.mobile.utils.BundleIds
import ru.torsanex.mobile.utils.observe

class DownloadsVideosFragment : SundukFragment() {

    /**
     * Kept so the listener added in onStart can be removed again in the next onStart and in
     * onDestroy.
     */
    private var updateDownloadingListener: AppFetchListener? = null

    /**
     * Lazy, so the adapter is built on first use in initRv, after adapterSelector, which is
     * declared below, has been initialized.
     */
    private val videoAdapter by lazy { DownloadsVideosAdapter(adapterSelector) }

    private var fabDownloads: FloatingActionsMenu? = null
    /**
     * Tracks where the menu is, so the animation starts only when the scroll direction changes.
     */
    private var fabIsShowing: Boolean = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_downloads_videos
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the RecyclerView and its adapter exist before the first
        // list arrives.
        observe(DownloadsDatabase.getLiveAllVideos(), ::downloadsVideosUpdated)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu belongs to the parent fragment's view. The field stays null without a parent or
        // its view, and the safe calls below then skip the animation.
        fabDownloads = parentFragment?.let { it.view?.findViewById<View>(R.id.fabDownloads) as FloatingActionsMenu }
        initRv()
    }

    override fun onStart() {
        super.onStart()
        // The listener of an earlier start is replaced, so only one stays registered.
        updateDownloadingListener?.apply { AppMain.fetch.removeListener(this) }
        this.updateDownloadingListener = object : AppFetchListener() {
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                videoAdapter.updateItem(download.id)
            }

            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                videoAdapter.updateItem(download.id)
            }

            override fun onDeleted(download: Download) {
                super.onDeleted(download)
                // Only the database row is removed here; the list redraws through the database
                // subscription, not through the adapter.
                DownloadsDatabase.removeVideoByDownloadId(download.id)
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                super.onError(download, error, throwable)
                videoAdapter.updateItem(download.id)
            }

            override fun onPaused(download: Download) {
                super.onPaused(download)
                videoAdapter.updateItem(download.id)
            }
        }
        // The property was assigned just above, so !! cannot throw here.
        AppMain.fetch.addListener(updateDownloadingListener!!)

    }

    override fun onDestroy() {
        super.onDestroy()
        updateDownloadingListener?.apply { AppMain.fetch.removeListener(this) }
    }

    fun initRv() {
        val layoutManager = LinearLayoutManager(activity)
        requireView().rvDownloadsVideos.layoutManager = layoutManager
        requireView().rvDownloadsVideos.adapter = videoAdapter
        requireView().rvDownloadsVideos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A positive dy means the list scrolled down. For example, dy = 12 slides the menu
                // 100 px right and fades it to alpha 0. A dy of zero or less counts as up and
                // brings the menu back.
                if (dy > 0) {// down
                    if (fabIsShowing) {
                        (fabDownloads?.animate()?.translationX(100f)?.alpha(0f))
                    }
                    Log.i("Scroll", "DOWN")
                    fabIsShowing = false
                } else { // up
                    if (!fabIsShowing) {
                        (fabDownloads?.animate()?.translationX(0f)?.alpha(1f))
                    }
                    Log.i("Scroll", "UP")
                    fabIsShowing = true
                }
            }
        })
    }

    fun downloadsVideosUpdated(videos: List<VideoEntity>) {
        // The empty-state group is visible only when the list has no videos.
        requireView().downloadsVideosEmptyGroup.visibility = if (videos.isEmpty()) View.VISIBLE else View.GONE
        videoAdapter.prependData(videos)
    }

    private val adapterSelector = object : DownloadsVideoSelector {
        override fun onVideoSelected(video: VideoEntity) {
            // Opens the player with the file URL and marks the video as local.
            requireActivity().startActivity<ExoFullscreenActivity>(
                BundleIds.CHANNEL_URL to video.fileUrl,
                BundleIds.IS_LOCAL_VIDEO to true
            )
        }

        // Confirming only asks Fetch to delete the download; the row disappears once the
        // listener's onDeleted removes it from the database.
        override fun deleteVideo(video: VideoEntity) {
            AlertDialog.Builder(activity, R.style.DialogAppTheme)
                .setMessage(R.string.dialog_delete_video)
                .setPositiveButton(android.R.string.yes, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        AppMain.fetch.delete(video.downloadId)
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.stat_sys_download)
                .show()

        }
    }

}
