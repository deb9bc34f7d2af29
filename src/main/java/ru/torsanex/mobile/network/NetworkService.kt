/*
 * Declares the Retrofit interface for the JSON API. Each method issues a GET on a path from
 * ApiConstants, turns its arguments into query or path parameters and decodes the reply into the
 * declared BaseResponse subtype, delivered as an RxJava Observable. Nothing is sent until the
 * observable is subscribed, which handleApi in NetworkUtils does on the io scheduler.
 */
package ru.torsanex.mobile.network

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import ru.torsanex.mobile.pojo.response.BaseResponse
import ru.torsanex.mobile.pojo.response.CheckNewVersionResponse
import ru.torsanex.mobile.pojo.response.FiltersResponse
import ru.torsanex.mobile.pojo.response.GetChannelsResponse
import ru.torsanex.mobile.pojo.response.GetEpgListResponse
import ru.torsanex.mobile.pojo.response.GetServerSettingResponse
import ru.torsanex.mobile.pojo.response.GetSettingResponse
import ru.torsanex.mobile.pojo.response.GetUrlResponse
import ru.torsanex.mobile.pojo.response.GetVideoDetailsResponse
import ru.torsanex.mobile.pojo.response.GetVideoResponse

interface NetworkService {

    /**
     * Login, password and both device values are all sent as query parameters of the GET URL.
     */
    @GET(ApiConstants.API.LOGIN)
    fun loginClient(@Query("login") login: String, @Query("pass") pass: String,
                    @Query("device") device: String, @Query("deviceid") deviceid: String):
            Observable<BaseResponse>

    @GET(ApiConstants.API.GET_URL)
    fun getUrl(@Query("cid") cid: String, @Query("gmt") timestamp: Long, @Query("stream_protocol")
                stream_protocol: String, @Query("protect_code") protect_code: String? = null):
            Observable<GetUrlResponse>

    /**
     * Same endpoint as above but without gmt, so the request carries no timestamp.
     */
    @GET(ApiConstants.API.GET_URL)
    fun getUrl(@Query("cid") cid: String, @Query("stream_protocol") stream_protocol: String,
               @Query("protect_code") protect_code: String? = null): Observable<GetUrlResponse>

    @GET(ApiConstants.API.CHANNEL_LIST)
    fun getChannels(): Observable<GetChannelsResponse>

    /**
     * Each map entry becomes its own query parameter, and each list element is repeated under its
     * key, so ["a","b"] gives genre[]=a&genre[]=b; an empty list adds nothing.
     */
    @GET(ApiConstants.API.VIDEO_LIST)
    fun getVideoList(@QueryMap map: HashMap<String, Any>, @Query("genre[]") listGenre: List<String>,
                     @Query("vod_type[]") listType: List<String>,
                     @Query("year[]") listYear: List<String>,
                     @Query("kinopoisk[]") listRateK: List<String>,
                     @Query("imdb[]") listRateI: List<String>):
            Observable<GetVideoResponse>

    /**
     * The type argument replaces {type} in the path and is URL-encoded by default.
     */
    @GET(ApiConstants.API.VIDEO_FILTER)
    fun getFilterList(@Path("type") type: String):
            Observable<FiltersResponse>

    @GET(ApiConstants.API.VIDEO_FAVORITES)
    fun getFavoriteList():
            Observable<GetVideoResponse>

    @GET(ApiConstants.API.VOD_INFO)
    fun vodInfo(@Query("id") vodId: String): Observable<GetVideoDetailsResponse>

    @GET(ApiConstants.API.VOD_GET_URL)
    fun vodUrl(@Query("fileid") vodId: String, @Query("format") format: String? = null):
            Observable<GetUrlResponse>

    @GET(ApiConstants.API.SETTINGS)
    fun getSettings(@Query("var") varName: String): Observable<GetSettingResponse>

    /**
     * Hits the same endpoint as getSettings but decodes the reply into a different response type.
     */
    @GET(ApiConstants.API.SETTINGS)
    fun getSettingsServers(@Query("var") varName: String): Observable<GetServerSettingResponse>


    /**
     * The new value goes in val, next to the setting name in var.
     */
    @GET(ApiConstants.API.SETTINGS_SET)
    fun setSettings(@Query("var") varName: String, @Query("val") value: String):
            Observable<BaseResponse>

    @GET(ApiConstants.API.VOD_ADD_FAV)
    fun vodAddFav(@Query("id") vodId: String): Observable<BaseResponse>

    @GET(ApiConstants.API.VOD_DEL_FAV)
    fun vodDelFav(@Query("id") vodId: String): Observable<BaseResponse>

    /**
     * Shares the settings_set endpoint with setSettings but sends old, new and confirmation codes
     * in place of val.
     */
    @GET(ApiConstants.API.SETTINGS_SET)
    fun changePCode(@Query("var") varName: String, @Query("old_code") old_code: String,
                    @Query("new_code") new_code: String, @Query("confirm_code") confirm_code: String):
            Observable<BaseResponse>

    /**
     * The path already fixes stream_protocol=download, so only cid and gmt are added here.
     */
    @GET(ApiConstants.API.GET_URL_DOWNLOAD)
    fun vodDownloadUrl(@Query("cid") cId: String, @Query("gmt") gmt: Long): Observable<GetUrlResponse>

    /**
     * With protect_code null this builds the same URL as the two-argument overload above.
     */
    @GET(ApiConstants.API.GET_URL_DOWNLOAD)
    fun vodDownloadUrl(@Query("cid") cId: String, @Query("gmt") gmt: Long, @Query("protect_code")
        protect_code: String? = null): Observable<GetUrlResponse>

    @GET(ApiConstants.API.EPG_LIST)
    fun getEpgList(@Query("cid") cid: String, @Query("day") day: String):
            Observable<GetEpgListResponse>

    @GET(ApiConstants.API.CHECK_NEW_VERSION)
    fun checkNewVersion(): Observable<CheckNewVersionResponse>

}
