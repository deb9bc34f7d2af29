// Stand-in for the download manager library com.tonyodev.fetch2: the download manager itself,
// written from this app's callers. Downloads run on a background pool through the configured
// OkHttp client; records are kept as JSON in the app's files dir; every listener, callback and
// notification update is told on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import okhttp3.Call

class Fetch private constructor(private val config: FetchConfiguration) {

    /** One run of one download; stopping it cancels its HTTP call and makes the run end quietly. */
    private class Job {
        @Volatile
        var stopped = false
        @Volatile
        var call: Call? = null
    }

    private class HttpError(code: Int) : IOException("HTTP $code")

    private val context = config.context
    private val lock = Any()
    private val downloads = LinkedHashMap<Int, Download>()
    private val jobs = HashMap<Int, Job>()
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most two downloads run at once on this fixed pool; the library bounds them by the
     * configured concurrent limit, which this stub does not read.
     */
    private val executor = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "fetch-download").apply { isDaemon = true }
    }
    private val gson = Gson()
    /**
     * Records live in this one JSON file, rewritten whole by each save, unlike the library, which
     * keeps them in a database.
     */
    private val recordsFile = File(context.filesDir, "fetch2_downloads.json")
    private val connectivity =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Volatile
    private var globalNetworkType = config.globalNetworkType

    init {
        synchronized(lock) {
            if (recordsFile.exists()) {
                gson.fromJson(recordsFile.readText(), Array<Download>::class.java)
                    .forEach { downloads[it.id] = it }
            }
            // Downloads cut off by the last exit go on from where their file ends.
            downloads.values.filter {
                it.status == Status.ADDED || it.status == Status.QUEUED || it.status == Status.DOWNLOADING
            }.forEach {
                it.status = Status.QUEUED
                it.downloaded = File(it.file).length()
                start(it)
            }
            save()
        }
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onNetworkChanged(true)
                }

                override fun onLost(network: Network) {
                    onNetworkChanged(false)
                }
            })
    }

    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch {
        synchronized(lock) {
            if (downloads.containsKey(request.id)) {
                val error = Error(Error.REQUEST_WITH_ID_ALREADY_EXIST)
                mainHandler.post { func2?.call(error) }
                return this
            }
            val download = Download(request, Status.ADDED)
            downloads[request.id] = download
            tell(download) { l, d -> l.onAdded(d) }
            queue(download)
        }
        mainHandler.post { func?.call(request) }
        return this
    }

    fun pause(id: Int): Fetch {
        synchronized(lock) {
            val download = downloads[id] ?: return this
            if (download.status != Status.QUEUED && download.status != Status.DOWNLOADING) return this
            stopJob(id)
            download.status = Status.PAUSED
            download.downloaded = File(download.file).length()
            save()
            tell(download) { l, d -> l.onPaused(d) }
        }
        return this
    }

    fun resume(id: Int): Fetch {
        synchronized(lock) {
            val download = downloads[id] ?: return this
            if (download.status != Status.PAUSED) return this
            download.status = Status.QUEUED
            download.autoRetryAttempts = 0
            save()
            tell(download) { l, d -> l.onResumed(d) }
            start(download)
        }
        return this
    }

    fun retry(id: Int): Fetch {
        synchronized(lock) {
            val download = downloads[id] ?: return this
            if (download.status != Status.FAILED && download.status != Status.CANCELLED) return this
            download.error = Error.NONE
            download.autoRetryAttempts = 0
            queue(download)
        }
        return this
    }

    fun cancel(id: Int): Fetch {
        synchronized(lock) {
            val download = downloads[id] ?: return this
            if (download.status !in listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED)) return this
            stopJob(id)
            download.status = Status.CANCELLED
            save()
            tell(download) { l, d -> l.onCancelled(d) }
        }
        return this
    }

    /** Forgets the download and deletes its file. */
    fun delete(id: Int): Fetch {
        synchronized(lock) {
            val download = downloads.remove(id) ?: return this
            stopJob(id)
            File(download.file).delete()
            download.status = Status.DELETED
            save()
            tell(download) { l, d -> l.onDeleted(d) }
        }
        return this
    }

    fun deleteAll(): Fetch {
        synchronized(lock) { downloads.keys.toList().forEach { delete(it) } }
        return this
    }

    fun pauseAll(): Fetch {
        synchronized(lock) { downloads.keys.toList().forEach { pause(it) } }
        return this
    }

    fun resumeAll(): Fetch {
        synchronized(lock) { downloads.keys.toList().forEach { resume(it) } }
        return this
    }

    /**
     * Puts [request] in place of the request of download [id]; the download then goes by
     * request.id and keeps its status, and one that was running goes on with the new request.
     */
    fun updateRequest(id: Int, request: Request): Fetch {
        synchronized(lock) {
            val download = downloads.remove(id) ?: return this
            val wasRunning = jobs.containsKey(id)
            stopJob(id)
            download.request = request
            download.downloaded = File(download.file).length()
            downloads[request.id] = download
            if (wasRunning) queue(download) else save()
        }
        return this
    }

    fun getDownload(id: Int, func2: Func2<Download>): Fetch {
        val download = synchronized(lock) { downloads[id]?.copy() }
        mainHandler.post { func2.call(download) }
        return this
    }

    fun getDownloads(func: Func<List<Download>>): Fetch {
        val list = synchronized(lock) { downloads.values.map { it.copy() } }
        mainHandler.post { func.call(list) }
        return this
    }

    fun getDownloadsWithStatus(status: Status, func: Func<List<Download>>): Fetch {
        val list = synchronized(lock) { downloads.values.filter { it.status == status }.map { it.copy() } }
        mainHandler.post { func.call(list) }
        return this
    }

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    fun removeListener(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    fun setGlobalNetworkType(networkType: NetworkType): Fetch {
        globalNetworkType = networkType
        onNetworkChanged(false)
        return this
    }

    // Everything below that touches downloads or jobs runs holding lock.

    private fun queue(download: Download) {
        download.status = Status.QUEUED
        save()
        tell(download) { l, d -> l.onQueued(d, false) }
        start(download)
    }

    private fun start(download: Download) {
        val job = Job()
        jobs[download.id] = job
        executor.execute { run(download.id, job) }
    }

    private fun stopJob(id: Int) {
        jobs.remove(id)?.let {
            it.stopped = true
            it.call?.cancel()
        }
    }

    private fun save() {
        recordsFile.writeText(gson.toJson(downloads.values.toList()))
    }

    /** Tells the listeners and the notification manager on the main thread, with a copy. */
    private fun tell(download: Download, event: (FetchListener, Download) -> Unit) {
        val copy = download.copy()
        mainHandler.post {
            listeners.forEach { event(it, copy) }
            config.notificationManager?.updateNotification(copy)
        }
    }

    private fun networkAllows(download: Download): Boolean {
        if (globalNetworkType != NetworkType.WIFI_ONLY && download.request.networkType != NetworkType.WIFI_ONLY)
            return true
        @Suppress("DEPRECATION")
        val info = connectivity.activeNetworkInfo
        @Suppress("DEPRECATION")
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Holds back running downloads the network no longer allows, starts waiting ones it allows,
     * and on a gained network retries downloads that failed for want of a connection.
     */
    private fun onNetworkChanged(gained: Boolean) {
        synchronized(lock) {
            downloads.values.toList().forEach { download ->
                val waiting = download.status == Status.QUEUED || download.status == Status.DOWNLOADING
                if (waiting && !networkAllows(download)) {
                    if (download.status == Status.DOWNLOADING) {
                        stopJob(download.id)
                        download.status = Status.QUEUED
                        download.downloaded = File(download.file).length()
                        save()
                        tell(download) { l, d -> l.onQueued(d, true) }
                    }
                } else if (waiting && !jobs.containsKey(download.id)) {
                    start(download)
                } else if (gained && config.retryOnNetworkGain && download.status == Status.FAILED &&
                    download.error.name == Error.CONNECTION_ERROR
                ) {
                    retry(download.id)
                }
            }
        }
    }

    /** Runs [block] on the download only while [job] is still its current run. */
    private fun <T> ifCurrent(id: Int, job: Job, block: (Download) -> T): T? = synchronized(lock) {
        val download = downloads[id]
        if (download == null || jobs[id] !== job) null else block(download)
    }

    private fun run(id: Int, job: Job) {
        val download = ifCurrent(id, job) {
            if (!networkAllows(it)) {
                jobs.remove(id)
                tell(it) { l, d -> l.onQueued(d, true) }
                null
            } else {
                it.status = Status.DOWNLOADING
                save()
                tell(it) { l, d -> l.onStarted(d) }
                it.copy()
            }
        } ?: return
        val file = File(download.file)
        try {
            file.parentFile?.mkdirs()
            var offset = if (file.exists()) file.length() else 0L
            val call = config.httpDownloader.newCall(download.url, offset)
            job.call = call
            if (job.stopped) return
            call.execute().use { response ->
                // 416: the file already holds everything the range asked for.
                if (response.code() == 416 && offset > 0) return@use
                if (!response.isSuccessful) throw HttpError(response.code())
                if (response.code() != 206) offset = 0
                val body = response.body()!!
                val length = body.contentLength()
                ifCurrent(id, job) {
                    it.downloaded = offset
                    it.total = if (length >= 0) offset + length else -1
                } ?: return
                FileOutputStream(file, offset > 0).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    var lastTime = System.currentTimeMillis()
                    var lastBytes = offset
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (job.stopped) return
                        out.write(buffer, 0, read)
                        offset += read
                        val now = System.currentTimeMillis()
                        if (now - lastTime >= 500) {
                            val speed = (offset - lastBytes) * 1000 / (now - lastTime)
                            lastTime = now
                            lastBytes = offset
                            ifCurrent(id, job) {
                                it.downloaded = offset
                                val eta = if (it.total > 0 && speed > 0) (it.total - offset) * 1000 / speed else -1
                                tell(it) { l, d -> l.onProgress(d, eta, speed) }
                            } ?: return
                        }
                    }
                }
            }
            ifCurrent(id, job) {
                jobs.remove(id)
                it.downloaded = file.length()
                it.total = it.downloaded
                it.status = Status.COMPLETED
                save()
                // A last progress event at 100%, then the completion.
                tell(it) { l, d -> l.onProgress(d, 0, 0) }
                tell(it) { l, d -> l.onCompleted(d) }
            }
        } catch (e: Exception) {
            ifCurrent(id, job) {
                jobs.remove(id)
                it.downloaded = file.length()
                it.error = Error(
                    when (e) {
                        is HttpError -> Error.HTTP_ERROR
                        is IOException -> Error.CONNECTION_ERROR
                        else -> Error.UNKNOWN
                    }, e
                )
                if (it.autoRetryAttempts < config.autoRetryMaxAttempts) {
                    it.autoRetryAttempts++
                    queue(it)
                } else {
                    it.status = Status.FAILED
                    save()
                    val error = it.error
                    tell(it) { l, d -> l.onError(d, error, e) }
                }
            }
        }
    }

    companion object {
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = Fetch(fetchConfiguration)
    }
}
