/*
 * Holds a format string and an integer nums value.
 */
package ru.torsanex.mobile.pojo

class Items(
    val format: String,
    val nums: Int
)
