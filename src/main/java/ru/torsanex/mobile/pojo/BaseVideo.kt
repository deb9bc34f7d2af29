/*
 * Common video fields shared by subclasses, each starting as an empty string.
 */
package ru.torsanex.mobile.pojo

open class BaseVideo {
    val id = ""
    val name = ""
    val name_orig = ""
    val description = ""
    val poster = ""
    val poster_url = ""
    val year = ""
    val rate_imdb = ""
    val rate_kinopoisk = ""
    val country = ""
    val viewed = ""
    var favorites = ""
    val genre_str = ""

    /**
     * An empty favorites string also counts as favorite; only exactly "0" means not.
     */
    fun isFavorite() = ("0" != favorites)
}
