/*
 * Fetch2's FetchListener needs a handler for every download event; AppFetchListener implements all
 * of them as no-ops, so FetchManager's logger and its cancel-and-delete listener override only the
 * events they react to.
 */
package ru.torsanex.mobile.network.fetch

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener

/**
 * Download listener with empty handlers, so subclasses override only the events they need.
 */
open class AppFetchListener : FetchListener {

    override fun onAdded(download: Download) {
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
    }

    override fun onStarted(download: Download) {
    }

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
    }

    override fun onPaused(download: Download) {
    }

    override fun onResumed(download: Download) {
    }

    override fun onCompleted(download: Download) {
    }

    /**
     * The throwable is nullable, so an override must also handle an error reported without an
     * exception.
     */
    override fun onError(download: Download, error: Error, throwable: Throwable?) {
    }

    override fun onCancelled(download: Download) {
    }

    override fun onDeleted(download: Download) {
    }
}
