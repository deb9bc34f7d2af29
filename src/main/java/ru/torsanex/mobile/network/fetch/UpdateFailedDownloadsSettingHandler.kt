/*
 * Rebuilds and restarts broken downloads for both channel recordings and videos when a settings
 * response arrives. The setting's value serves as the token for channel URLs. Fetch's full
 * download list is then walked, and each download is matched by id against the stored channel rows
 * and the video rows. For each match, a fresh URL is requested through handleApi and a new
 * high-priority Request for the same file path is built. A FAILED download is retried or moved
 * onto the new request, and a COMPLETED one under the size threshold is deleted and enqueued
 * again. Whenever the id changes, the database row is rewritten before Fetch gets the new id.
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
import ru.torsanex.mobile.pojo.response.GetSettingResponse
import ru.torsanex.mobile.utils.Constants

/**
 * Retries failed downloads of channels and videos.
 */
internal object UpdateFailedDownloadsSettingHandler : (GetSettingResponse) -> Unit {

    override fun invoke(response: GetSettingResponse) {
        // The setting's value is passed as the token to vodDownloadUrl below; the video branch
        // does not use it.
        val token = response.settings.value
        // getDownloads hands every download Fetch knows about to call, so all the work below runs
        // inside that callback.
        AppMain.fetch.getDownloads(object : Func<List<Download>> {
            override fun call(downloadsList: List<Download>) {
                // Each download is checked against both the channel rows and the video rows; a
                // null table or no row with that downloadId skips the block.
                downloadsList.forEach { download ->
                    DownloadsDatabase.getAllChannels()?.find {
                        it.downloadId == download.id
                    }?.apply {
                        // The block runs with the URL response; channelId, stime, fileUrl and
                        // program come from the matched channel row through apply.
                        handleApi(
                            AppMain.networkService.vodDownloadUrl(
                                channelId,
                                stime,
                                token
                            )
                        ) { response ->
                            val request = Request(
                                url = response.url,
                                file = fileUrl
                            ).apply {
                                // HIGH priority and NetworkType.ALL let the restarted download run
                                // on any connection, and the program name goes into extras under
                                // notification_title.
                                this.priority = Priority.HIGH
                                this.networkType = NetworkType.ALL
                                this.extras = Extras(
                                    mapOf("notification_title" to program)
                                )
                            }

                            when (download.status) {
                                Status.FAILED -> {
                                    // If the rebuilt request has the same id as the stored one,
                                    // the existing download is simply retried.
                                    if (download.request.id == request.id) {
                                        AppMain.fetch.retry(download.request.id)
                                    } else {
                                        // Otherwise the row is first pointed at the new id, then
                                        // updateRequest moves the stored download onto the new
                                        // request and retry starts it under request.id.
                                        DownloadsDatabase.updateChannelDownloadId(
                                            oldDownloadId = download.request.id,
                                            newDownloadId = request.id
                                        )
                                        AppMain.fetch.updateRequest(download.request.id, request)
                                        AppMain.fetch.retry(request.id)
                                    }
                                }

                                Status.COMPLETED -> {
                                    if (download.total < Constants.BYTES_200) { // a completed file under 200 bytes is downloaded again
                                        DownloadsDatabase.updateChannelDownloadId(
                                            oldDownloadId = download.request.id,
                                            newDownloadId = request.id
                                        )
                                        // The old download is removed and a fresh one enqueued,
                                        // with the row already naming the new id; other statuses,
                                        // such as queued or downloading, are left alone.
                                        AppMain.fetch.delete(download.request.id)
                                        AppMain.fetch.enqueue(request)
                                    }
                                }

                                else -> Unit
                            }
                        }
                    }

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
                                    // The video branch applies the same FAILED and COMPLETED rules
                                    // as the channel branch, writing through updateVideoDownloadId
                                    // instead.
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
                                    if (download.total < Constants.BYTES_200) { // a completed file under 200 bytes is downloaded again
                                        DownloadsDatabase.updateVideoDownloadId(
                                            oldDownloadId = download.request.id,
                                            newDownloadId = request.id
                                        )
                                        AppMain.fetch.delete(download.request.id)
                                        AppMain.fetch.enqueue(request)
                                    }
                                }

                                else -> Unit
                            }
                        }
                    }
                }
            }
        })
    }
}
