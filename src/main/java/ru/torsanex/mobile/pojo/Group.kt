package ru.torsanex.mobile.pojo

//id - сквозной номер группы id_group, присвоенный для сортировки по порядку
//name - наименование группы
//channels - список каналов

class Group(
    val id: String,
    val name: String,
    val channels: List<Channel>
)
