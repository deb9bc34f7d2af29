// Stand-in for the download manager library com.tonyodev.fetch2: what to download and where,
// written from this app's callers.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

class Request(val url: String, val file: String) {
    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    var extras: Extras = Extras(emptyMap())

    /** Derived from url and file, so it is known before enqueue and equal for equal requests. */
    val id: Int
        get() = (url + file).hashCode()
}
