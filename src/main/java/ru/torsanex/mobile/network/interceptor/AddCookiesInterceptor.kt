/*
 * On each outgoing request, replaces any existing Cookie headers with the values held in
 * CookiesStore, adding one Cookie header per stored value, then sends the rebuilt request on.
 */
package ru.torsanex.mobile.network.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import ru.torsanex.mobile.storage.CookiesStore

class AddCookiesInterceptor(private val context: Context) : Interceptor, AnkoLogger {

  override fun intercept(chain: Interceptor.Chain): Response {
    val builder = chain.request().newBuilder()
    builder.removeHeader("Cookie")
    for (cookie in CookiesStore.getInstance().getCookies()) {
      builder.addHeader("Cookie", cookie)
      info("Added cookie header")
    }
    return chain.proceed(builder.build())
  }

}
