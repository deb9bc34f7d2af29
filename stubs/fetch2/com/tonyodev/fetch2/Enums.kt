// Stand-in for the download manager library com.tonyodev.fetch2: the status, network type and
// priority values this app uses, written from its callers.
package com.tonyodev.fetch2

enum class Status {
    NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, DELETED
}

/** ALL: any connection; WIFI_ONLY: the download waits until the active network is Wi-Fi. */
enum class NetworkType {
    ALL, WIFI_ONLY
}

enum class Priority {
    NORMAL, HIGH
}
