package ru.torsanex.mobile.network.fetch

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.ApiConstants
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.utils.Constants

/**
 * The app's side of the download manager: its shared listeners, retrying failed downloads with
 * fresh URLs, and the Wi-Fi-only switch.
 */
object FetchManager {

    private const val TAG = "Fetch"

    /**
     * Logs every download event.
     */
    val logger = object : AppFetchListener() {
        override fun onAdded(download: Download) = log("added", download)

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) =
            log("queued, waiting on network: $waitingOnNetwork", download)

        override fun onStarted(download: Download) = log("started", download)

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) =
            log("progress ${download.progress}%, eta $etaInMilliSeconds ms, $downloadedBytesPerSecond B/s", download)

        override fun onPaused(download: Download) = log("paused", download)

        override fun onResumed(download: Download) = log("resumed", download)

        override fun onCompleted(download: Download) = log("completed, ${download.total} bytes", download)

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            Log.e(TAG, "${download.id}: error $error (${download.url})", throwable)
        }

        override fun onCancelled(download: Download) = log("cancelled", download)

        override fun onDeleted(download: Download) = log("deleted", download)

        private fun log(event: String, download: Download) {
            Log.d(TAG, "${download.id}: $event")
        }
    }

    /**
     * A cancelled download is not kept: it is deleted with its file and its stored record.
     */
    fun cancelToDelete(): AppFetchListener = object : AppFetchListener() {
        override fun onCancelled(download: Download) {
            super.onCancelled(download)
            AppMain.fetch.delete(download.id)
            DownloadsDatabase.removeByDownloadId(download.id)
        }
    }

    /**
     * At app start, retries the failed downloads with fresh URLs. The stored records are read
     * only once the database has delivered them.
     */
    fun restartFailedDownloads() {
        afterFirstValue(DownloadsDatabase.getLiveAllVideos()) {
            AppMain.fetch.getDownloadsWithStatus(Status.FAILED, VideoDownloadsCallback)
        }
        afterFirstValue(DownloadsDatabase.getLiveAllChannels()) {
            AppMain.fetch.getDownloadsWithStatus(Status.FAILED, Func { failed ->
                retryChannelDownloads(failed.map { it.id })
            })
        }
    }

    /**
     * Retries every failed channel and video download; channel URLs are asked with the server's
     * protect code setting as token.
     */
    fun updateFailedDownloads() {
        AppMain.networkService.getSettings(ApiConstants.API_SETTINGS.PCODE)
            .handleApi(UpdateFailedDownloadsSettingHandler)
    }

    fun updateChannelFailedDownload(downloadId: Int) {
        retryChannelDownloads(listOf(downloadId))
    }

    fun updateVideoFailedDownload(downloadId: Int) {
        AppMain.fetch.getDownload(downloadId, VideoFailedDownloadCallback(downloadId))
    }

    fun setOnlyWifi(onlyWifi: Boolean) {
        AppMain.fetch.setGlobalNetworkType(if (onlyWifi) NetworkType.WIFI_ONLY else NetworkType.ALL)
    }

    /**
     * For each id that belongs to a stored channel, asks a fresh download URL (with the protect
     * code setting as token), then retries the failed download or moves it to the new request; a
     * completed download under 200 bytes is downloaded again. The stored record follows the id.
     */
    private fun retryChannelDownloads(downloadIds: List<Int>) {
        val channels = DownloadsDatabase.getAllChannels().orEmpty().filter { it.downloadId in downloadIds }
        if (channels.isEmpty()) return
        AppMain.networkService.getSettings(ApiConstants.API_SETTINGS.PCODE).handleApi { setting ->
            channels.forEach { channel ->
                AppMain.networkService.vodDownloadUrl(channel.channelId, channel.stime, setting.settings.value)
                    .handleApi { response ->
                        val request = Request(response.url, channel.fileUrl).apply {
                            priority = Priority.HIGH
                            networkType = NetworkType.ALL
                            extras = Extras(mapOf("notification_title" to channel.program))
                        }
                        val oldId = channel.downloadId
                        AppMain.fetch.getDownload(oldId) { download ->
                            when {
                                download?.status == Status.FAILED && oldId == request.id ->
                                    AppMain.fetch.retry(oldId)
                                download?.status == Status.FAILED -> {
                                    DownloadsDatabase.updateChannelDownloadId(oldId, request.id)
                                    AppMain.fetch.updateRequest(oldId, request)
                                    AppMain.fetch.retry(request.id)
                                }
                                download?.status == Status.COMPLETED && download.total < Constants.BYTES_200 -> {
                                    DownloadsDatabase.updateChannelDownloadId(oldId, request.id)
                                    AppMain.fetch.delete(oldId)
                                    AppMain.fetch.enqueue(request)
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Runs [block] once, after [liveData] delivers its first value (must be called on the main
     * thread).
     */
    private fun <T> afterFirstValue(liveData: LiveData<T>, block: () -> Unit) {
        liveData.observeForever(object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                block()
            }
        })
    }
}
