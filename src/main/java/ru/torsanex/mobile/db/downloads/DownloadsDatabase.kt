/*
 * Provides one app-wide Room database holding downloaded channels and videos, reached through
 * static helpers in the companion object. getDatabase lazily builds the single instance, and the
 * DAO getters and write helpers all go through it. Writes run as fire-and-forget coroutines on the
 * IO dispatcher, so callers get no result or completion signal. Two alphabetized LiveData streams
 * are created when the companion loads, and init subscribes to them so the latest lists are kept
 * in plain cached fields for synchronous reads.
 */
package ru.torsanex.mobile.db.downloads

import androidx.lifecycle.LiveData
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.BuildConfig
import ru.torsanex.mobile.db.downloads.channel.ChannelDao
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.db.downloads.video.VideoDao
import ru.torsanex.mobile.db.downloads.video.VideoEntity
import ru.torsanex.mobile.utils.observe

@Database(
    entities = [ChannelEntity::class, VideoEntity::class],
    version = BuildConfig.DOWNLOADS_DATABASE_VERSION, exportSchema = false
)
abstract class DownloadsDatabase : RoomDatabase() {

    abstract fun channelDao(): ChannelDao
    abstract fun videoDao(): VideoDao

    companion object {

        /**
         * Volatile makes a reference written under the lock in getDatabase visible to the unlocked
         * fast-path read on other threads.
         */
        @Volatile
        private var instance: DownloadsDatabase? = null
        /**
         * Cached copies of the latest emitted lists. They stay null until init has subscribed and
         * the first emission arrives.
         */
        private var allChannels: List<ChannelEntity>? = null
        private var allVideos: List<VideoEntity>? = null

        /**
         * These initializers run on first access to the companion and call getDatabase, so the
         * database is built at that point. instance is declared above them, so its null
         * initializer runs first and cannot overwrite the instance built here.
         */
        private val liveAllChannels: LiveData<List<ChannelEntity>> =
            getChannelDao().getLiveAlphabetizedChannels()
        private val liveAllVideos: LiveData<List<VideoEntity>> =
            getVideoDao().getLiveAlphabetizedVideos()

        /**
         * Calls observe once per stream, and each callback copies the emitted list into its cached
         * field. Calling init again registers another pair of callbacks.
         */
        fun init() {
            getDatabase()
            observe(liveAllChannels) { allChannels = it }
            observe(liveAllVideos) { allVideos = it }
        }

        /**
         * The fast path returns the stored instance without locking. Otherwise the database is
         * built while holding the companion's monitor and stored before it is returned.
         */
        fun getDatabase(): DownloadsDatabase {
            val tempInstance = instance
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                val context = AppMain.applicationContext()
                // With fallbackToDestructiveMigration, a change of DOWNLOADS_DATABASE_VERSION with
                // no migration recreates the tables and drops the stored rows.
                val instance: DownloadsDatabase = Room.databaseBuilder(
                    context,
                    DownloadsDatabase::class.java,
                    "downloads_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                DownloadsDatabase.instance = instance
                return instance
            }
        }

        /**
         * Channels are deleted before videos within one coroutine. This function returns before
         * either delete has run.
         */
        fun clear() {
            GlobalScope.launch(Dispatchers.IO) {
                getChannelDao().deleteAll()
                getVideoDao().deleteAll()
            }
        }

        /**
         * Removes rows of both tables that share the download id, in the same order as clear.
         */
        fun removeByDownloadId(downloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) {
                getChannelDao().deleteByDownloadId(downloadId)
                getVideoDao().deleteByDownloadId(downloadId)
            }
        }

        fun getChannelDao(): ChannelDao {
            return getDatabase().channelDao()
        }

        @Deprecated(
            "return nothing",
            ReplaceWith("")
        )
        fun getChannelByDownloadId(downloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) { getChannelDao().getChannelByDownloadId(downloadId) }
        }

        /**
         * Each helper like this one starts its own coroutine. Two calls made one after another can
         * therefore finish in either order.
         */
        fun insertChannel(channel: ChannelEntity) {
            GlobalScope.launch(Dispatchers.IO) { getChannelDao().insert(channel) }
        }

        fun updateChannelDownloadId(oldDownloadId: Int, newDownloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) { getChannelDao().updateDownloadId(oldDownloadId, newDownloadId) }
        }

        fun removeChannel(channel: ChannelEntity) {
            GlobalScope.launch(Dispatchers.IO) { getChannelDao().delete(channel) }
        }

        fun removeChannelByDownloadId(downloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) { getChannelDao().deleteByDownloadId(downloadId) }
        }

        fun removeAllChannel() {
            GlobalScope.launch(Dispatchers.IO) { getChannelDao().deleteAll() }
        }

        fun getLiveAllChannels(): LiveData<List<ChannelEntity>> {
            return liveAllChannels
        }

        fun getAllChannels(): List<ChannelEntity>? {
            return allChannels
        }

        /**
         * Overwrites the cache by hand. The next emission from the observer set up in init
         * replaces this value.
         */
        fun setAllChannels(allChannels: List<ChannelEntity>?) {
            DownloadsDatabase.allChannels = allChannels
        }

        fun getVideoDao(): VideoDao {
            return getDatabase().videoDao()
        }

        @Deprecated(
            "return nothing",
            ReplaceWith("")
        )
        fun getVideoByDownloadId(downloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) { getVideoDao().getVideoByDownloadId(downloadId) }
        }

        fun insertVideo(video: VideoEntity) {
            GlobalScope.launch(Dispatchers.IO) { getVideoDao().insert(video) }
        }

        fun updateVideoDownloadId(oldDownloadId: Int, newDownloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) { getVideoDao().updateDownloadId(oldDownloadId, newDownloadId) }
        }

        fun removeVideo(video: VideoEntity) {
            GlobalScope.launch(Dispatchers.IO) { getVideoDao().delete(video) }
        }

        fun removeVideoByDownloadId(downloadId: Int) {
            GlobalScope.launch(Dispatchers.IO) { getVideoDao().deleteByDownloadId(downloadId) }
        }

        fun removeAllVideo() {
            GlobalScope.launch(Dispatchers.IO) { getVideoDao().deleteAll() }
        }

        fun getLiveAllVideos(): LiveData<List<VideoEntity>> {
            return liveAllVideos
        }

        fun getAllVideos(): List<VideoEntity>? {
            return allVideos
        }

        fun setAllVideos(allVideos: List<VideoEntity>?) {
            DownloadsDatabase.allVideos = allVideos
        }
    }
}
