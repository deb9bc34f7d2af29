// Stand-in for the download manager library com.tonyodev.fetch2: the manager's settings, written
// from this app's callers.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient

class FetchConfiguration private constructor(
    val context: Context,
    val httpDownloader: OkHttpDownloader,
    val notificationManager: FetchNotificationManager?,
    val globalNetworkType: NetworkType,
    val retryOnNetworkGain: Boolean,
    val autoRetryMaxAttempts: Int
) {

    class Builder(context: Context) {
        private val context = context.applicationContext
        /**
         * The default downloader here is OkHttp, while the library's Builder defaults to its
         * HttpUrlConnection downloader.
         */
        private var httpDownloader = OkHttpDownloader(OkHttpClient())
        private var notificationManager: FetchNotificationManager? = null
        private var globalNetworkType = NetworkType.ALL
        private var retryOnNetworkGain = false
        private var autoRetryMaxAttempts = 0

        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }

        /**
         * Negative counts are kept here, where the library throws.
         */
        fun setAutoRetryMaxAttempts(maxAttempts: Int) = apply { autoRetryMaxAttempts = maxAttempts }

        fun setHttpDownloader(downloader: OkHttpDownloader) = apply { httpDownloader = downloader }

        fun setNotificationManager(manager: FetchNotificationManager) = apply { notificationManager = manager }

        fun setGlobalNetworkType(networkType: NetworkType) = apply { globalNetworkType = networkType }

        fun build() = FetchConfiguration(
            context, httpDownloader, notificationManager, globalNetworkType,
            retryOnNetworkGain, autoRetryMaxAttempts
        )
    }
}
