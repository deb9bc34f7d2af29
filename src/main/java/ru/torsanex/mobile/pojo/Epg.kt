package ru.torsanex.mobile.pojo

/**
 * ut_start and ut_stop are stored raw; nothing here checks that start precedes stop.
 */
class Epg(
    val ut_start: Long,
    val ut_stop: Long,
    val progname: String
)
