/*
 * Response body listing channel groups, defaulting to an empty list.
 */
package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.Group

class GetChannelsResponse : BaseResponse() {
    val groups: List<Group> = emptyList()
}
