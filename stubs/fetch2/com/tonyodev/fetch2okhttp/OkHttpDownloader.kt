// Stand-in for the download manager library com.tonyodev.fetch2 (fetch2okhttp): the HTTP side of
// the downloads, done with the OkHttp client the app hands over; written from this app's callers.
package com.tonyodev.fetch2okhttp

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpDownloader(val client: OkHttpClient) {

    /** A GET of [url]; from a non-zero [offset] on it asks only for the rest with a Range header. */
    internal fun newCall(url: String, offset: Long): Call {
        val builder = Request.Builder().url(url)
        if (offset > 0) builder.header("Range", "bytes=$offset-")
        return client.newCall(builder.build())
    }
}
