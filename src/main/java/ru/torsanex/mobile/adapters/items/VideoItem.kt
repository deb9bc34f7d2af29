/*
 * Holds a video's nullable title, poster and id plus a mutable favorite flag.
 */
package ru.torsanex.mobile.adapters.items

class VideoItem(
    var title: String?,
    val poster: String?,
    val id: String?,
    var isFavorite: Boolean
)
