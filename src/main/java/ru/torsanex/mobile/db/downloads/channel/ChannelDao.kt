/*
 * Room queries for channel_table rows, keyed for lookup and removal by downloadId.
 */
package ru.torsanex.mobile.db.downloads.channel

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChannelDao {
    /**
     * Inserting a row whose primary key already exists overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(channel: ChannelEntity)

    /**
     * Returns every row as LiveData that re-emits whenever the table changes.
     */
    @Query("SELECT * FROM channel_table")
    fun getLiveAlphabetizedChannels(): LiveData<List<ChannelEntity>>

    /**
     * Returns a list, since downloadId is not the primary key and several rows may share it.
     */
    @Query("SELECT * FROM channel_table WHERE downloadId=:downloadId")
    fun getChannelByDownloadId(downloadId: Int): LiveData<List<ChannelEntity>>

    @Delete
    suspend fun delete(channel: ChannelEntity)

    @Query("DELETE FROM channel_table WHERE downloadId=:downloadId")
    suspend fun deleteByDownloadId(downloadId: Int)

    @Query("DELETE FROM channel_table")
    suspend fun deleteAll()

    /**
     * Moves all rows from one download id to another.
     */
    @Query(
        "UPDATE channel_table SET downloadId=:newDownloadId WHERE downloadId=:oldDownloadId"
    )
    /**
     * Not a suspend function, so Room requires callers to run it off the main thread.
     */
    fun updateDownloadId(oldDownloadId: Int, newDownloadId: Int)
}
