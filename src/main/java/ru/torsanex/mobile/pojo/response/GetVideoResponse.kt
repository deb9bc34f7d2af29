/*
 * Response body listing Video rows, defaulting to an empty list.
 */
package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.Video

class GetVideoResponse : BaseResponse() {
    val rows: List<Video> = emptyList()
}
