package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.Setting

/**
 * @param settings - настройки
 */
class GetSettingResponse(val settings: Setting) : BaseResponse()
