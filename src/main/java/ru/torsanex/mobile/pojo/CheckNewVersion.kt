/*
 * Holds a version string and its link, both reassignable.
 */
package ru.torsanex.mobile.pojo

class CheckNewVersion(
    var version: String,
    var link: String
)
