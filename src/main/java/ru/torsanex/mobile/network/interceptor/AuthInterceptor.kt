package ru.torsanex.mobile.network.interceptor

import android.content.Context
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.pojo.response.BaseResponse
import ru.torsanex.mobile.storage.UserStore
import ru.torsanex.mobile.utils.DeviceIdItility

class AuthInterceptor(private val context: Context) : Interceptor {

  var gson = Gson()

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val newRequest = request.newBuilder().build()
    val response = chain.proceed(newRequest)
    if (response.code() == 401) {
      response.body()?.let {
        val bodyBytes = it.bytes()
        val body = String(bodyBytes)
        val bodyResponse = gson.fromJson(body, BaseResponse::class.java)
        // Only API error code 12 triggers a new login. Any other 401, or one with an empty body, is
        // passed through with its body, which was read above.
        if (bodyResponse?.error?.code != 12) {
          return response.newBuilder().body(ResponseBody.create(it.contentType(), bodyBytes)).build()
        }
        // Session expired: log in again and retry with the fresh cookies
        val loginResponse = AppMain.networkService.loginClient(
          UserStore.getInstance().getLogin(),
          UserStore.getInstance().getPassword(),
          "androidmobilev2",
          DeviceIdItility.getInstance().getDeviceId()
        ).blockingFirst()
        // After a successful login, the request is sent again through AddCookiesInterceptor so it
        // carries the newly stored cookies.
        if (loginResponse != null && loginResponse.error == null) {
          val cookieInterceptor = AddCookiesInterceptor(context)
          return cookieInterceptor.intercept(chain)
        }
      }
      // Reached when the body is null or the login fails. The request is then retried once without
      // changes.
      return chain.proceed(chain.request())
    }
    return response
  }
}
