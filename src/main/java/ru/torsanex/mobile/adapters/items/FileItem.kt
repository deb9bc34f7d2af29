/*
 * Describes one playable file of a film, built from a Videos record.
 */
package ru.torsanex.mobile.adapters.items

import ru.torsanex.mobile.pojo.Videos

class FileItem(
    val id: String,
    val filmName: String,
    val title: String,
    val formats: List<String>,
    val viewed: Boolean,
    val duration: Long,
    var downloadId: Int? = null
) {
    companion object {
        fun from(video: Videos, filmName: String): FileItem {
            // Splits the format list and drops repeats, so "mp4, mp4, avi" gives [mp4, avi].
            val list = video.format.split(", ").distinct()
            // Length is in minutes, duration in milliseconds
            val duration = (video.lenght * 60.0 * 1000.0).toLong()
            return FileItem(video.id, filmName, video.title, list, video.isViewed(), duration)
        }
    }
}
