// Stand-in for the download manager library com.tonyodev.fetch2: the download events, all told on
// the main thread; written from this app's callers.
package com.tonyodev.fetch2

interface FetchListener {
    fun onAdded(download: Download)
    /** [waitingOnNetwork]: queued but held back until the network the download needs is there. */
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onStarted(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onCancelled(download: Download)
    fun onDeleted(download: Download)
}
