/*
 * Lists the video files of one film and lets the user play or download each file in a chosen
 * format. A row tap goes through showDialog when the file has several formats, then getUrl, which
 * first looks in DownloadsDatabase for a stored copy and offers to play it. Otherwise getUrl asks
 * the server for a URL through handleApi and either opens ExoFullscreenActivity or calls
 * startDownload, which queues a request on the shared AppMain.fetch and stores a VideoEntity once
 * it is queued. The fetch listener registered in onStart redraws rows by download id as downloads
 * change state.
 */
package ru.torsanex.mobile.fragment.video

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import java.net.URI
import java.util.Random
import kotlinx.android.synthetic.main.fragment_video_files.*
import org.jetbrains.anko.support.v4.startActivity
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.ExoFullscreenActivity
import ru.torsanex.mobile.adapters.FilesAdapter
import ru.torsanex.mobile.adapters.items.FileItem
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.db.downloads.video.VideoEntity
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.interfaces.IHandleApi
import ru.torsanex.mobile.network.NetworkErrors
import ru.torsanex.mobile.network.fetch.AppFetchListener
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.pojo.VideoDetails
import ru.torsanex.mobile.pojo.response.GetUrlResponse
import ru.torsanex.mobile.utils.BundleIds
import ru.torsanex.mobile.utils.VideoFormatTextUtil
import ru.torsanex.mobile.view.DownloadButton

class VideoFilesFragment : SundukFragment() {
    companion object {
        /**
         * Stores the film under BundleIds.VIDEO_DATA, the key that film reads back, so the
         * fragment gets its data only when it is built here.
         */
        fun newInstance(film: VideoDetails): VideoFilesFragment {
            val f = VideoFilesFragment()
            val b = Bundle()
            b.putParcelable(BundleIds.VIDEO_DATA, film)
            f.arguments = b
            return f
        }
    }

    /**
     * Read on first access, which is the submitList call in onCreate; without arguments the !!
     * throws there.
     */
    val film: VideoDetails by lazy {
        arguments!!.getParcelable<VideoDetails>(BundleIds.VIDEO_DATA)
    }

    /**
     * Created in onCreate and attached to the list in onViewCreated, which runs later; the
     * listener and error callbacks reach it through safe calls.
     */
    var filesAdapter: FilesAdapter? = null

    private var updateDownloadingListener: AppFetchListener? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_files
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A file with more than one format opens the format chooser; a file with one format goes
        // straight to getUrl with a null format, which getUrl treats as that single format.
        filesAdapter = FilesAdapter({ item, _, isDownload, holder ->
            if (item.formats.size > 1)
                showDialog(item, isDownload, holder)
            else getUrl(item, isDownload = isDownload, holder = holder)
        }, { item ->
                val dialog = AlertDialog.Builder(activity, R.style.DialogAppTheme)
                    .setMessage(R.string.dialog_delete_video)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        item.downloadId?.let { AppMain.fetch.delete(it) }
                    }
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.stat_sys_download)
                    .create()
                // The button colours are set in the show listener, because the dialog's buttons
                // can be fetched only once it is shown.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.black
                        )
                    )
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.black
                        )
                    )
                }
                // Confirming only calls fetch.delete; the stored row is removed later, in the
                // listener's onDeleted.
                dialog.show()
            })
        // Each item carries the film name, which getUrl compares with the titles of stored videos.
        filesAdapter?.submitList(film.videos.map { FileItem.from(it, film.name) })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvFiles.layoutManager = LinearLayoutManager(context)
        rvFiles.adapter = filesAdapter

    }

    override fun onStart() {
        super.onStart()
        // The listener of an earlier start is replaced, so only one stays registered.
        updateDownloadingListener?.let { AppMain.fetch.removeListener(it) }
        // Every callback redraws the row that holds the download id; only onDeleted also changes
        // the database. The listener is removed only here and in onDestroy, so it keeps running
        // between onStop and the next onStart.
        updateDownloadingListener = object : AppFetchListener() {
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                filesAdapter?.updateItem(download.id)
            }

            override fun onDeleted(download: Download) {
                super.onDeleted(download)
                DownloadsDatabase.removeVideoByDownloadId(download.id)
                filesAdapter?.updateItem(download.id)
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                super.onError(download, error, throwable)
                filesAdapter?.updateItem(download.id)
            }

            // Runs for each progress report, so the row is redrawn as often as fetch reports
            // progress.
            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                filesAdapter?.updateItem(download.id)
            }

            override fun onPaused(download: Download) {
                super.onPaused(download)
                filesAdapter?.updateItem(download.id)
            }
        }
        updateDownloadingListener?.let { AppMain.fetch.addListener(it) }

    }

    override fun onDestroy() {
        super.onDestroy()
        updateDownloadingListener?.let { AppMain.fetch.removeListener(it) }
    }

    /**
     * A null format means the item's only format; holder is used only to show the waiting state
     * when a download is requested.
     */
    private fun getUrl(
        item: FileItem,
        format: String? = null,
        isDownload: Boolean = false,
        holder: FilesAdapter.FileHolder? = null
    ) {
        // Set before the lookup and the network call; on a failed enqueue startDownload redraws
        // the row, which clears this state.
        if (isDownload)
            holder?.downloadButton?.setState(DownloadButton.State.WAITING_DOWNLOAD)
        val allVideos = DownloadsDatabase.getAllVideos()
        // Look for an already downloaded copy of the same file in the requested quality
        val foundedVideo = allVideos?.find {
            // Example: formats ["720"], title "720", format null matches any stored copy of this
            // film and duration with quality "720"; with title "Episode 1" the stored name must
            // also be "Episode 1". With a chosen format, a stored copy with an empty name is
            // matched by quality alone, which is how startDownload stores a file titled by its
            // format.
            it.title == item.filmName
                    && it.duration == item.duration
                    && when {
                format.isNullOrEmpty() && item.formats.size == 1 -> {
                    if (item.title == item.formats.first())
                        it.quality == item.formats.first()
                    else item.title == it.name
                            && it.quality == item.formats.first()
                }
                it.name.isEmpty() -> {
                    it.quality == format
                }
                else -> it.quality == format && it.name == item.title
            }
        }
        // The positive button plays the stored file; the negative one fetches an online URL and
        // then plays it, or downloads again if isDownload was set.
        if (foundedVideo != null) {
            val dialog = AlertDialog.Builder(context, R.style.DialogAppTheme)
                .setTitle(R.string.dialog_have_downloaded_copy)
                .setMessage(R.string.dialog_play_downloaded_or_online)
                .setPositiveButton(R.string.dialog_play_downloaded) { _, _ ->
                    startActivity<ExoFullscreenActivity>(
                        BundleIds.CHANNEL_URL to foundedVideo.fileUrl,
                        BundleIds.IS_LOCAL_VIDEO to true
                    )
                }
                .setNegativeButton(R.string.dialog_play_online) { d, _ ->
                    handleApi(
                        AppMain.networkService.vodUrl(item.id, format),
                        object : IHandleApi {
                            override fun showErrorByCode(code: NetworkErrors) {
                                // The reply can arrive after the fragment is detached, when a
                                // snackbar can no longer be shown.
                                if (!isAdded)
                                    return
                                when (code) {
                                    NetworkErrors.TIMEOUT -> showSnackbar(R.string.error_timeout)
                                    NetworkErrors.NETWORK -> showSnackbar(R.string.error_network)
                                    NetworkErrors.UNKNOWN -> showSnackbar(R.string.error_unknown)
                                    else -> Unit
                                }
                            }

                            override fun showServerError(message: String?) {
                                // The message is shown as it comes from the server.
                                this@VideoFilesFragment.showSnackbar(message!!)
                            }

                            // No progress indicator is shown while the URL is requested.
                            override fun hideProgress() {
                            }

                            override fun showProgress() {
                            }
                        }) {
                        // The same choice as in the no-copy path below: play the online stream or
                        // start a new download.
                        if (!isDownload)
                            startActivity<ExoFullscreenActivity>(BundleIds.CHANNEL_URL to it.url)
                        else startDownload(it, item, format)

                    }
                }
                .setIcon(android.R.drawable.stat_sys_download)
                .create()
            // With no context the dialog is still shown, only without the black button text.
            context?.let { c ->
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(c, R.color.black)
                    )
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(c, R.color.black)
                    )
                }
            }
            dialog.show()
        } else {
            // No stored copy: the URL is requested directly, with the same error handling as the
            // dialog's online option.
            handleApi(
                AppMain.networkService.vodUrl(item.id, format),
                object : IHandleApi {
                    override fun showErrorByCode(code: NetworkErrors) {
                        if (!isAdded)
                            return
                        when (code) {
                            NetworkErrors.TIMEOUT -> showSnackbar(R.string.error_timeout)
                            NetworkErrors.NETWORK -> showSnackbar(R.string.error_network)
                            NetworkErrors.UNKNOWN -> showSnackbar(R.string.error_unknown)
                            else -> Unit
                        }
                    }

                    override fun showServerError(message: String?) {
                        this@VideoFilesFragment.showSnackbar(message!!)
                    }

                    override fun hideProgress() {
                    }

                    override fun showProgress() {
                    }
                }) {
                if (!isDownload) startActivity<ExoFullscreenActivity>(BundleIds.CHANNEL_URL to it.url)
                else startDownload(it, item, format)
            }
        }
    }

    /**
     * The chosen index w is used on item.formats, so this relies on the converted labels keeping
     * the order and length of item.formats.
     */
    private fun showDialog(
        item: FileItem,
        isDownload: Boolean = false,
        holder: FilesAdapter.FileHolder? = null
    ) {
        // Without a context no chooser appears and nothing is requested.
        context?.apply {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.DialogAppTheme)
            builder.setTitle(R.string.text_dialog_select_format)
                .setItems(
                    VideoFormatTextUtil.fromServerToUserFormat(this, item.formats).toTypedArray()
                ) { d, w ->
                    getUrl(item, item.formats[w], isDownload = isDownload, holder = holder)
                }
            builder.create().show()
        }

    }

    fun startDownload(getUrlResponse: GetUrlResponse, videoFile: FileItem, format: String?) {
        val uri = URI.create(getUrlResponse.url)
        // Strip the playlist part of the path, keeping the query
        val url = "${uri.toString().substring(
            0,
            uri.toString().indexOf("/playlist")
        )}?${uri.query}"
        // The random number keeps two downloads with the same servertime from sharing a file name.
        val path =
            context?.filesDir?.path + "/" + Random().nextInt() + ":" + getUrlResponse.servertime + ".mp4"
        val request = Request(url, path)
        request.priority = Priority.HIGH
        request.networkType = NetworkType.ALL
        // Read back under "notification_title" to label the download with the film name.
        request.extras = Extras(mutableMapOf("notification_title" to film.name))
        Log.d("Fetch", "Start: ${request.id}")
        // Set before enqueueing so the adapter can match fetch events for this request to the row.
        videoFile.downloadId = request.id
        AppMain.fetch.enqueue(
            request,
            Func {
                Log.d("Fetch", "Success: ${it.id}")
                // An empty name marks a file whose title is just its format, the case getUrl
                // matches by quality alone.
                val name =
                    if (videoFile.title == videoFile.formats.first())
                        ""
                    else videoFile.title
                // A null format means the file had a single format, so the first one is its
                // quality.
                val filequality = format ?: videoFile.formats.first()
                // The entity keeps the fetch id, film and file ids, quality, duration and local
                // path; removeVideoByDownloadId later finds it by the fetch id.
                DownloadsDatabase.insertVideo(
                    VideoEntity(
                        it.id,
                        film.name,
                        name,
                        videoFile.id,
                        film.poster_url,
                        filequality,
                        videoFile.duration,
                        film.id,
                        path
                    )
                )

            },
            Func {
                Log.e("Fetch", "Error ${it.throwable?.toString()}")
                // The row is redrawn, so the button leaves its waiting state.
                filesAdapter?.updateItem(videoFile)
            })
    }
}
