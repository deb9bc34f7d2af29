package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.CheckNewVersion

/**
 * @android_version - описание нового обновления
 */
class CheckNewVersionResponse(
    val android_version: CheckNewVersion
) : BaseResponse()
