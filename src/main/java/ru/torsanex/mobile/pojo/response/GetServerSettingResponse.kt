package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.ServerSetting

/**
 * @param settings - настройки
 */
class GetServerSettingResponse(val settings: ServerSetting) : BaseResponse()
