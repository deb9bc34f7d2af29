/*
 * Room entity for channel_table, where each row records a channel programme, its time span and
 * file URL, tied to a download by downloadId.
 */
package ru.torsanex.mobile.db.downloads.channel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channel_table")
class ChannelEntity(
    val downloadId: Int,
    val folder: String = "",
    @ColumnInfo val channelId: String,
    @ColumnInfo val channelName: String,
    @ColumnInfo val channelIcon: String,
    @ColumnInfo val program: String,
    @ColumnInfo val programDate: String,
    @ColumnInfo val stime: Long,
    @ColumnInfo val etime: Long,
    @ColumnInfo val fileUrl: String
) {
    /**
     * Stays null until Room inserts the row and generates the key.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
}
