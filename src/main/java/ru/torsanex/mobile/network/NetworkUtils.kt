/*
 * Subscribes to API observables and routes every outcome to an optional IHandleApi screen. The
 * request runs on the io scheduler and results arrive on the Android main thread; replies without
 * an error go to the callback, while error replies and thrown failures become showServerError or
 * showErrorByCode calls. The first three functions only forward here, and those without a handler
 * pass null, so failures are then shown nowhere.
 */
package ru.torsanex.mobile.network

import android.util.Log
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException
import ru.torsanex.mobile.interfaces.IHandleApi
import ru.torsanex.mobile.pojo.response.BaseResponse

fun <T: BaseResponse> Observable<T>.handleApi(callback: (response: T) -> Unit) =
        this.handleApi(null, callback)

@JvmName("handleApiOf")
fun <T: BaseResponse> handleApi(observable: Observable<T>, callback: (response: T) -> Unit) =
        observable.handleApi(null, callback)

@JvmName("handleApiOf")
fun <T: BaseResponse> handleApi(observable: Observable<T>, uiHandler: IHandleApi?, callback: (response: T) -> Unit) =
        observable.handleApi(uiHandler, callback)

fun <T: BaseResponse> Observable<T>.handleApi(uiHandler: IHandleApi?, callback: (response: T) -> Unit) {
        // doOnSubscribe runs as the subscription travels upstream, before subscribeOn switches
        // threads, so showProgress is called on the thread that calls handleApi.
        subscribeOn(Schedulers.io())
                .doOnSubscribe { uiHandler?.showProgress() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({response ->
                    uiHandler?.hideProgress()

                    // A reply counts as success only when its error field is null, so the callback
                    // never receives an error reply.
                    when (response.error) {
                        null -> callback.invoke(response)
                        else -> {
                            // Body error code 12 is reported as lost authorization, like HTTP 401
                            // below.
                            if (response.error?.code == 12) {
                                uiHandler?.showErrorByCode(NetworkErrors.NOT_AUTHORIZED)
                            } else {
                                uiHandler?.showServerError(response.error?.message)
                            }

                        }
                    }
                }, { error ->
                    Log.e("HandleApi", error.localizedMessage.orEmpty())
                    Log.e("HandleApi", error.toString())
                    uiHandler?.hideProgress()

                    // Remembered so the status code can be checked after the body has been
                    // handled.
                    var isHttpError = false
                    if (error is HttpException) {
                        isHttpError = true

                        // The error body can be read only once; the server's JSON message is
                        // expected here in the same shape as a normal reply.
                        val body = error.response()?.errorBody()?.string()
                        val gson = Gson()
                        try {
                            // fromJson returns null for a null or empty body, so reading error
                            // then throws; that and malformed JSON both fall through to the
                            // NETWORK error.
                            val baseResponse = gson.fromJson(body, BaseResponse::class.java)
                            uiHandler?.showServerError(baseResponse.error?.message)
                        } catch (e: Exception) {
                            uiHandler?.showErrorByCode(NetworkErrors.NETWORK)
                        }

                    } else if (error is SocketTimeoutException) {
                        uiHandler?.showErrorByCode(NetworkErrors.TIMEOUT)
                    } else if (error is IOException) {
                        uiHandler?.showErrorByCode(NetworkErrors.NETWORK)
                    } else {
                        uiHandler?.showErrorByCode(NetworkErrors.UNKNOWN)
                    }

                    // For HTTP 401 the screen gets two calls: the server message or NETWORK from
                    // above, then NOT_AUTHORIZED.
                    if (isHttpError) {
                        val code = (error as HttpException).code()
                        if (code == 401) {
                            uiHandler?.showErrorByCode(NetworkErrors.NOT_AUTHORIZED)
                        }
                    }
                })
}
