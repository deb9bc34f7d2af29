/*
 * Nullable program, channel, time and file fields; each starts null and has a private setter, so
 * other code can only read them.
 */
package ru.torsanex.mobile.pojo

class OfflineProgramDbo {
    var downloadId: Int? = null
        private set
    var programName: String? = null
        private set
    var channelName: String? = null
        private set
    var channelIcon: String? = null
        private set
    var start: Long? = null
        private set
    var end: Long? = null
        private set
    var filePath: String? = null
        private set
}
