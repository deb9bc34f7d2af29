/*
 * Adds the query parameter http_status_codes=default to every outgoing request whose URL does not
 * contain "dropbox", and forwards those URLs unchanged.
 */
package ru.torsanex.mobile.network.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import org.jetbrains.anko.AnkoLogger

class HttpStatusCodesInterceptor(private val context: Context): Interceptor, AnkoLogger {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val originalHttpUrl = original.url()

        // This is a plain substring test on the whole URL, so any host, path or query that
        // includes dropbox also skips the parameter.
        if(!originalHttpUrl.toString().contains("dropbox")) {
            val url = originalHttpUrl.newBuilder()
                .addQueryParameter("http_status_codes", "default")
                .build()

            val request = original.newBuilder()
                .url(url)
                .build()
            return chain.proceed(request)
        }

        return chain.proceed(chain.request())
    }

}
