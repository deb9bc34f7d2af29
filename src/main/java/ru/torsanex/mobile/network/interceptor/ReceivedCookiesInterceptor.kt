/*
 * Captures cookies from login responses. After the request completes, if its URL contains the
 * login endpoint path and the response sets cookies, the stored cookie set is replaced by the
 * Set-Cookie values of that response.
 */
package ru.torsanex.mobile.network.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import ru.torsanex.mobile.network.ApiConstants
import ru.torsanex.mobile.storage.CookiesStore

class ReceivedCookiesInterceptor(private val context: Context) : Interceptor, AnkoLogger {
  override fun intercept(chain: Interceptor.Chain): Response {
    var originalResponse = chain.proceed(chain.request())
    if (chain.request().url().toString().contains(ApiConstants.API.LOGIN)) {
      // The store is cleared only when new cookies arrive, so a login response that sets none
      // keeps the previous ones; the set also collapses duplicate headers.
      if (!originalResponse.headers("Set-Cookie").isEmpty()) {
        CookiesStore.getInstance().clear()
        val cookies = HashSet<String>()
        for (header in originalResponse.headers("Set-Cookie")) {
          cookies.add(header)
          info("Received cookie")
        }
        CookiesStore.getInstance().setCookies(cookies)
      }
    }
    return originalResponse
  }
}
