/*
 * Shows the channels stored in the downloads database and keeps their rows in step with the shared
 * fetch downloader. Each database emission goes to downloadsChannelsUpdated, which toggles the
 * empty-state group and diffs the list into the adapter. A fetch listener, set up in onStart and
 * removed in onDestroy, redraws rows on queue, progress, error and pause. On deletion it removes
 * the database row, so the list shrinks through the next emission. Scrolling slides out the
 * download menu of the parent fragment.
 */
package ru.torsanex.mobile.fragment.downloads.channels

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.tonyodev.fetch2.Download

import kotlinx.android.synthetic.main.fragment_downloads_channels.*

import org.jetbrains.anko.internals.AnkoInternals

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.ExoFullscreenActivity
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.fetch.AppFetchListener
import ru.torsanex.mobile.utils.BundleIds
import ru.torsanex.mobile.utils.observe

class DownloadsChannelsFragment : SundukFragment() {

    override fun getLayoutId() = R.layout.fragment_downloads_channels

    /**
     * Tracks the menu's visibility so the hide or show animation starts only on a change, not on
     * every scroll event.
     */
    private var fabIsShowing: Boolean = true
    private var fabDownloads: FloatingActionsMenu? = null

    private var updateDownloadingListener: AppFetchListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribes downloadsChannelsUpdated to the database's list of all channels.
        observe(DownloadsDatabase.getLiveAllChannels(), ::downloadsChannelsUpdated)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The menu lives in the parent fragment's view, so it stays null when there is no parent
        // fragment.
        fabDownloads = parentFragment?.let {
            it.view?.findViewById<View>(R.id.fabDownloads) as FloatingActionsMenu
        }

        initRv()
    }

    override fun onStart() {
        super.onStart()
        // The listener of an earlier start is replaced, so only one stays registered.
        updateDownloadingListener?.let { AppMain.fetch.removeListener(it) }
        updateDownloadingListener = object : AppFetchListener() {
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                channelsAdapter.updateItem(download.id)
            }

            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                channelsAdapter.updateItem(download.id)
            }

            // Only the database row is removed here. The adapter picks up the removal from the
            // next list the database observer delivers.
            override fun onDeleted(download: Download) {
                super.onDeleted(download)
                DownloadsDatabase.removeChannelByDownloadId(download.id)
            }

            override fun onError(
                download: Download,
                error: com.tonyodev.fetch2.Error,
                throwable: Throwable?
            ) {
                super.onError(download, error, throwable)
                channelsAdapter.updateItem(download.id)
            }

            override fun onPaused(download: Download) {
                super.onPaused(download)
                channelsAdapter.updateItem(download.id)
            }
        }
        updateDownloadingListener?.let { AppMain.fetch.addListener(it) }
    }

    /**
     * Unregisters the listener added in onStart, so the shared fetch instance no longer calls into
     * this fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateDownloadingListener?.let { AppMain.fetch.removeListener(it) }
    }

    fun initRv() {
        rvDownloadsChannels.layoutManager = LinearLayoutManager(activity)
        rvDownloadsChannels.adapter = channelsAdapter
        rvDownloadsChannels.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A positive dy scrolls further down the list, and the menu slides 100 pixels
                // right while fading out. A zero or negative dy brings it back.
                if (dy > 0) {
                    if (fabIsShowing)
                        fabDownloads?.animate()?.translationX(100f)?.alpha(0f);
                    Log.i("Scroll", "DOWN");
                    fabIsShowing = false

                } else {
                    if (!fabIsShowing)
                        fabDownloads?.animate()?.translationX(0f)?.alpha(1f);
                    Log.i("Scroll", "UP");
                    fabIsShowing = true;
                }

            }
        })
    }

    fun downloadsChannelsUpdated(channels: List<ChannelEntity>) {
        downloadsChannelsEmptyGroup.visibility =
            if (channels.isNullOrEmpty()) View.VISIBLE else View.GONE

        // Every emission is diffed against the current rows instead of rebuilding the list, so
        // progress redraws and animations are kept.
        channelsAdapter.prependData(channels)
    }

    /**
     * Created during construction, before any lifecycle callback, so initRv and the fetch listener
     * can use it.
     */
    private val channelsAdapter =
        DownloadsChannelsAdapter(object : DownloadsChannelSelector {
            override fun onChannelSelected(channel: ChannelEntity) {

                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    ExoFullscreenActivity::class.java,
                    arrayOf(
                        BundleIds.CHANNEL_URL to channel.fileUrl,
                        BundleIds.IS_LOCAL_VIDEO to true
                    )
                )
            }

            // Deletion happens only after the user confirms. Deleting through fetch then reaches
            // the listener's onDeleted, which removes the database row.
            override fun deleteVideo(channel: ChannelEntity) {
                AlertDialog.Builder(
                    activity,
                    R.style.DialogAppTheme
                )
                    .setMessage(R.string.dialog_delete_video)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        AppMain.fetch.delete(channel.downloadId)
                    }
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.stat_sys_download)
                    .show()
            }
        })
}
