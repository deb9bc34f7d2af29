/*
 * Sets up the process-wide services that the rest of the app reaches through the companion object.
 * The constructor stores the instance, so applicationContext() works once the Application exists.
 * onCreate builds the Retrofit NetworkService, initialises DownloadsDatabase, then configures the
 * Fetch download manager, in that order. reInitRetrofit rebuilds networkService from the current
 * server settings, so later reads of networkService get the new base URL.
 */
package ru.torsanex.mobile

import android.app.Application
import android.content.Context

import com.google.gson.GsonBuilder
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2okhttp.OkHttpDownloader

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.jetbrains.anko.AnkoLogger

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.NetworkService
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.network.fetch.SundukFetchNotificationManager
import ru.torsanex.mobile.network.interceptor.AddCookiesInterceptor
import ru.torsanex.mobile.network.interceptor.AuthInterceptor
import ru.torsanex.mobile.network.interceptor.HttpStatusCodesInterceptor
import ru.torsanex.mobile.network.interceptor.ReceivedCookiesInterceptor
import ru.torsanex.mobile.pojo.CurrentFilters
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.UserStore

class AppMain : Application(), AnkoLogger {
    companion object {
        /**
         * Set in the init block, before onCreate runs; applicationContext() uses !! and throws
         * NullPointerException if called while this is still null.
         */
        private var instance: AppMain? = null
        /**
         * Shared filter state that any caller can read, but only code inside AppMain can replace
         * it.
         */
        var currentFilters = CurrentFilters()
            private set
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

        /**
         * Does nothing if no instance exists yet; code that kept a reference to the old
         * networkService keeps using the old base URL.
         */
        fun reInitRetrofit() {
            instance?.setupRetrofit()
        }

        /**
         * Reading this before onCreate has called setupRetrofit throws
         * UninitializedPropertyAccessException.
         */
        lateinit var networkService: NetworkService

        lateinit var fetch: Fetch
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        setupRetrofit()
        DownloadsDatabase.init()
        initFetch()
    }

    private fun initFetch() {
        val context = applicationContext
        // Downloads retry on regained connectivity with up to 3 automatic attempts and may use any
        // network type. The 20-minute read timeout gives long file transfers far more room than
        // the 30-second API client.
        val fetchConfiguration = FetchConfiguration.Builder(context)
            .enableRetryOnNetworkGain(true)
            .setAutoRetryMaxAttempts(3)
            .setHttpDownloader(
                OkHttpDownloader(
                    OkHttpClient.Builder()
                        .readTimeout(20, TimeUnit.MINUTES)
                        .build()
                )
            )
            .setNotificationManager(SundukFetchNotificationManager(context))
            .setGlobalNetworkType(NetworkType.ALL)
            .build()

        // Both listeners are attached before failed downloads are restarted, so events from the
        // restart reach them.
        fetch = Fetch.getInstance(fetchConfiguration)
        fetch.addListener(FetchManager.logger)
        fetch.addListener(FetchManager.cancelToDelete())
        FetchManager.restartFailedDownloads()
    }

    private fun setupRetrofit() {
        networkService = setupService()
    }

    private fun setupService(): NetworkService {
        //setup logging
        val logging = HttpLoggingInterceptor()
        // BODY logs headers and bodies, so the session headers below are redacted to keep their
        // values out of the log.
        logging.level = HttpLoggingInterceptor.Level.BODY
        // keep session data out of the log
        logging.redactHeader("Authorization")
        logging.redactHeader("Cookie")
        logging.redactHeader("Set-Cookie")
        // The 30 seconds applies to the whole call as well as to each read and write. Interceptors
        // run in the order they are added, so logging, added last, sees requests after the cookie
        // and auth interceptors have changed them.
        val defaultTimeout = 30L

        // OkHTTP interceptors

        val client = OkHttpClient.Builder()
            .addInterceptor(AddCookiesInterceptor(applicationContext))
            .addInterceptor(ReceivedCookiesInterceptor(applicationContext))
            .addInterceptor(HttpStatusCodesInterceptor(applicationContext))
            .addInterceptor(AuthInterceptor(applicationContext))
            .addInterceptor(logging)
            .callTimeout(defaultTimeout, TimeUnit.SECONDS)
            .readTimeout(defaultTimeout, TimeUnit.SECONDS)
            .writeTimeout(defaultTimeout, TimeUnit.SECONDS)
            .build()

        // The backup flag takes precedence, then a non-empty stored server, then the primary host.
        // Example: flag false and stored server "" gives the primary host.
        val url = if (LocalBooleanSettings.BACKUP_API.value)
            "https://iptv.backup-host.example"
        else
            if (UserStore.getInstance().getServer().isNotEmpty())
                UserStore.getInstance().getServer()
            else
                "https://iptv.primary-host.example"

        // Calls can return RxJava2 types, and Gson writes null fields as JSON null instead of
        // leaving them out. baseUrl throws IllegalArgumentException if the chosen string is not a
        // valid HTTP URL, for example a malformed stored server.
        return Retrofit
            .Builder()
            .baseUrl(url)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder().serializeNulls().create()
                )
            )
            .build()
            .create(NetworkService::class.java)
    }
}
