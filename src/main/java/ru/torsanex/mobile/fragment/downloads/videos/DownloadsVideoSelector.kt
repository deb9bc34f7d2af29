/*
 * Callbacks the video list adapter uses to report a row tap or a delete request.
 */
package ru.torsanex.mobile.fragment.downloads.videos

import ru.torsanex.mobile.db.downloads.video.VideoEntity

interface DownloadsVideoSelector {
    fun onVideoSelected(video: VideoEntity)
    fun deleteVideo(video: VideoEntity)
}
