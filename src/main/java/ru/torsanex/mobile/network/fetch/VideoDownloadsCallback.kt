/*
 * Restarts video downloads against a freshly requested URL, acting as the callback for a Fetch
 * download-list query. Each download is matched to a stored video row by its id. A new URL for
 * that video and quality is fetched through handleApi, and a high-priority Request for the same
 * file is built from it. A FAILED download is retried in place or moved onto the new request, and
 * a COMPLETED one is deleted and enqueued again. The row's download id is rewritten before Fetch
 * is given the new id.
 */
package ru.torsanex.mobile.network.fetch

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import java.net.URI
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.handleApi

/**
 * Retries failed video downloads.
 */
internal object VideoDownloadsCallback : Func<List<Download>> {

    override fun call(downloadsList: List<Download>) {
        downloadsList.forEach { download ->
            DownloadsDatabase.getAllVideos()?.find {
                it.downloadId == download.id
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

                    when (download.status) {
                        Status.FAILED -> {
                            // Equal ids mean the rebuilt request matches the stored one, so only a
                            // retry is needed.
                            if (download.request.id == request.id) {
                                AppMain.fetch.retry(download.request.id)
                            } else {
                                DownloadsDatabase.updateVideoDownloadId(
                                    oldDownloadId = download.request.id,
                                    newDownloadId = request.id
                                )
                                AppMain.fetch.updateRequest(download.request.id, request)
                                AppMain.fetch.retry(request.id)
                            }
                        }

                        Status.COMPLETED -> {
                            // Unlike the settings handler, no size check applies here: every
                            // completed download that matches a video row is downloaded again.
                            DownloadsDatabase.updateVideoDownloadId(
                                oldDownloadId = download.request.id,
                                newDownloadId = request.id
                            )
                            AppMain.fetch.delete(download.request.id)
                            AppMain.fetch.enqueue(request)
                        }

                        else -> Unit
                    }
                }
            }
        }
    }
}
