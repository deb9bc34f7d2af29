package ru.torsanex.mobile.pojo

//ip: string - адрес сервера в виде https://ip
//descr: string - произвольное текстовое описание сервера (например, его месторасположение)

class ServerConfig(
    val ip: String,
    val descr: String
)
