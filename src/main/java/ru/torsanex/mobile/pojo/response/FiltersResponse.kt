package ru.torsanex.mobile.pojo.response

import ru.torsanex.mobile.pojo.IdNameValue

/**
 *  @property types - типы видео
 *  @property years - список годов
 *  @property genres - список жанров
 */

class FiltersResponse : BaseResponse() {
    val types: List<IdNameValue> = emptyList()

    val years: List<IdNameValue> = emptyList()

    val genres: List<IdNameValue> = emptyList()

    /**
     * imdb and kinopoisk, like the documented lists, start empty rather than null.
     */
    val imdb: List<IdNameValue> = emptyList()

    val kinopoisk: List<IdNameValue> = emptyList()
}
