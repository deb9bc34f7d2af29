// Stand-in for the download manager library com.tonyodev.fetch2: why a request or download
// failed, written from this app's callers.
package com.tonyodev.fetch2

/** [name] is kept with the download record; [throwable] only lives in memory. */
class Error(val name: String, @Transient val throwable: Throwable? = null) {

    override fun toString() = name

    companion object {
        val NONE = Error("NONE")
        const val REQUEST_WITH_ID_ALREADY_EXIST = "REQUEST_WITH_ID_ALREADY_EXIST"
        const val HTTP_ERROR = "HTTP_ERROR"
        const val CONNECTION_ERROR = "CONNECTION_ERROR"
        const val UNKNOWN = "UNKNOWN"
    }
}
