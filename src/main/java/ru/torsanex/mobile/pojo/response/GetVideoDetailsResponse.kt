/*
 * Response holding an optional VideoDetails as film, null by default.
 */
package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.VideoDetails

class GetVideoDetailsResponse : BaseResponse() {
    var film: VideoDetails? = null
        private set
}
