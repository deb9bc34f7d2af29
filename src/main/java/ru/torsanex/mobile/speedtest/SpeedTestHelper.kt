/*
 * Builds the list of speed-test download targets. Each entry joins a host, a fixed port and an
 * image file name into a URL. It also carries a localized name from string resources and a region
 * label.
 */
package ru.torsanex.mobile.speedtest

import android.content.Context

import ru.torsanex.mobile.R

/**
 * вспомогательный класс со списком серверов для замера скорости
 */
class SpeedTestHelper(private val mContext: Context) {

    private val SERVER_EU2 = "http://eu2.mirror.example"
    private val SERVER_EU3 = "http://eu3.mirror.example"
    private val SERVER_USA1 = "http://usa1.mirror.example"
    private val SERVER_USA2 = "http://usa2.mirror.example"
    private val SERVER_IL = "http://il.mirror.example"
    private val SERVER_ASIA = "http://asia.mirror.example"

    private val PORT = "7575"
    private val FILE_NAME = "random2000x2000.jpg"

    /**
     * Builds a new list on every read, always with six entries in this fixed order.
     */
    val list: List<ServerData>
        get() {
            val items = ArrayList<ServerData>()
            items.add(createItem(SERVER_EU2, R.string.server_eu2, "Europe Central"))
            items.add(createItem(SERVER_EU3, R.string.server_eu3, "Europe North"))
            items.add(createItem(SERVER_USA1, R.string.server_usa1, "USA North"))
            items.add(createItem(SERVER_USA2, R.string.server_usa2, "USA South"))
            items.add(createItem(SERVER_IL, R.string.server_il, "Israel"))
            items.add(createItem(SERVER_ASIA, R.string.server_asia, "Asia South"))
            return items
        }

    /**
     * Needs a live Context, because the name is resolved through getString at call time.
     */
    private fun createItem(url: String, resId: Int, ip: String): ServerData {
        val urlFormat = getUrl(url)
        val name = mContext.getString(resId)
        return ServerData(urlFormat, name, ip)
    }

    /**
     * SERVER_EU2, for example, becomes its host followed by :7575/random2000x2000.jpg.
     */
    private fun getUrl(server: String): String {
        return String.format("%s:%s/%s", server, PORT, FILE_NAME)
    }

    /**
     * As an inner class, each ServerData keeps a reference to its helper and thus to the helper's
     * Context.
     */
    inner class ServerData(val url: String, val name: String, val ip: String)
}
