/*
 * Response body listing EPG entries, defaulting to an empty list.
 */
package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.Epg

class GetEpgListResponse : BaseResponse() {
    val epg: List<Epg> = emptyList()
}
