package ru.torsanex.mobile.pojo

//Модель, содержащая одну настройку из списка настроек, получаемых от сервера API
//или самого сервера доступа. Ответ - массив объектов:
//name: string - идентификатор настройки
//value: string - набор опций настройки
//Поддерживаются следующие идентификаторы и значения настроек:
//def_server - сервер доступа ip, по умолчанию активный
data class ServerSetting(
    val name: String, val value: String, val list: List<ServerConfig>?
)
