/*
 * Room access to the video table: two LiveData queries that emit again whenever the table changes,
 * suspend insert and delete calls, and an update that moves every row from one download_id to
 * another.
 */
package ru.torsanex.mobile.db.downloads.video

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VideoDao {
    @Query("SELECT * FROM video ORDER BY name ASC")
    fun getLiveAlphabetizedVideos(): LiveData<List<VideoEntity>>

    @Query("SELECT * FROM video where download_id=:downloadId")
    fun getVideoByDownloadId(downloadId: Int): LiveData<List<VideoEntity>>

    /**
     * With the unique (name, video_id) index, inserting a duplicate is skipped silently and the
     * stored row is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(video: VideoEntity)

    @Delete
    suspend fun delete(video: VideoEntity)

    @Query("DELETE FROM video")
    suspend fun deleteAll()

    @Query("DELETE FROM video where download_id=:downloadId")
    suspend fun deleteByDownloadId(downloadId: Int)

    @Query("UPDATE video SET download_id=:newDownloadId WHERE download_id=:oldDownloadId")
    fun updateDownloadId(oldDownloadId: Int, newDownloadId: Int)
}
