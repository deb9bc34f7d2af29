// Stand-in for the download manager library com.tonyodev.fetch2: the base of the app's download
// notifications, written from this app's callers.
package com.tonyodev.fetch2

import android.content.Context

abstract class FetchNotificationManager(context: Context) {

    val context: Context = context.applicationContext

    /** Told on the main thread after every event of [download], with its new status and progress. */
    abstract fun updateNotification(download: Download)
}
