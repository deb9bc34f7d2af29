/*
 * Restarts one video download against a freshly requested URL, handling the result of a
 * single-download lookup. The video row is found by the downloadId given to the constructor, not
 * by the delivered download. A new high-priority Request for the row's file is built from the vod
 * URL. A FAILED download is retried in place or moved onto the new request, and a COMPLETED one is
 * deleted and enqueued again after the row's id is rewritten.
 */
package ru.torsanex.mobile.network.fetch

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func2
import java.net.URI
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.handleApi

/**
 * Automatically retry failed download.
 * @property downloadId [Int]
 */
internal class VideoFailedDownloadCallback(private val downloadId: Int?) : Func2<Download> {

    /**
     * download may be null; its status is then null and the else branch runs, so the URL is still
     * requested but nothing changes.
     */
    override fun call(download: Download?) {
        DownloadsDatabase.getAllVideos()?.find {
            it.downloadId == downloadId
        }?.apply {
            handleApi(
                AppMain.networkService.vodUrl(
                    videoId,
                    quality
                )
            ) { response ->

                val uri = URI.create(response.url)
                val base = uri.toString().substring(0, uri.toString().indexOf("/playlist"))
                val request = Request(
                    url = "$base?${uri.query}",
                    file = fileUrl
                ).apply {
                    this.priority = Priority.HIGH
                    this.networkType = NetworkType.ALL
                    this.extras = Extras(
                        mapOf("notification_title" to title)
                    )
                }

                when (download?.status) {
                    Status.FAILED -> {
                        // Every Fetch call in this branch uses the constructor's downloadId as the
                        // old id, not download.id.
                        if (downloadId != request.id) {
                            DownloadsDatabase.updateVideoDownloadId(
                                oldDownloadId = downloadId!!,
                                newDownloadId = request.id
                            )
                            AppMain.fetch.updateRequest(downloadId, request)
                            AppMain.fetch.retry(request.id)
                        } else {
                            AppMain.fetch.retry(downloadId!!)
                        }
                    }

                    // As in VideoDownloadsCallback, a completed download is redone whatever its
                    // size.
                    Status.COMPLETED -> {
                        DownloadsDatabase.updateVideoDownloadId(
                            oldDownloadId = downloadId!!,
                            newDownloadId = request.id
                        )
                        AppMain.fetch.delete(downloadId)
                        AppMain.fetch.enqueue(request)
                    }

                    else -> Unit
                }
            }
        }
    }
}
