/*
 * Adds dt_modify, dt_create, vis, video_data and pass_project to BaseVideo.
 */
package ru.torsanex.mobile.pojo

class Video(
    val dt_modify: String,
    val dt_create: String,
    val vis: String,
    val video_data: VideoData,
    val pass_project: String
): BaseVideo()
