package ru.torsanex.mobile.pojo

//name - краткий текст настройки
//value - флаг(W)/ выбранное значение(N)
//list - список значений(N)
data class Setting(
    val name: String, val value: String, val list: List<String>?
)
