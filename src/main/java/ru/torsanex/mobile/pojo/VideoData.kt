/*
 * Holds a list of Items that defaults to empty when not supplied.
 */
package ru.torsanex.mobile.pojo

class VideoData(val items: List<Items> = emptyList())
