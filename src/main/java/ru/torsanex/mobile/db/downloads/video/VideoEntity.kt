/*
 * Room entity for one downloaded video, grouped by download_id; rows are unique on name plus
 * video_id and get a generated key.
 */
package ru.torsanex.mobile.db.downloads.video

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "video",
    indices = [Index(value = ["name", "video_id"], unique = true)]
)
class VideoEntity(
    @ColumnInfo(name = "download_id")
    val downloadId: Int,
    @ColumnInfo(name = "title") val title: String = "",
    val name: String,
    @ColumnInfo(name = "video_id")
    val videoId: String,
    @ColumnInfo(name = "video_icon")
    val videoIcon: String,
    val quality: String,
    val duration: Long,
    @ColumnInfo(name = "link_id")
    val linkId: String,
    @ColumnInfo(name = "file_url")
    val fileUrl: String
) {
    /**
     * Null on a newly built instance, so SQLite generates the key on insert; rows read back carry
     * it.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
}
