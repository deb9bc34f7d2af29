// Stand-in for the download manager library com.tonyodev.fetch2: one download's record, written
// from this app's callers. Listeners and callbacks get copies, never the live record.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

data class Download(
    var request: Request,
    var status: Status = Status.NONE,
    var downloaded: Long = 0,
    /** -1 while the size is unknown. */
    var total: Long = -1,
    var error: Error = Error.NONE,
    var autoRetryAttempts: Int = 0
) {
    val id: Int get() = request.id
    val url: String get() = request.url
    val file: String get() = request.file
    val extras: Extras get() = request.extras

    /** Percent done, 0 while the size is unknown. */
    val progress: Int
        get() = if (total > 0) (downloaded * 100 / total).toInt() else 0
}
