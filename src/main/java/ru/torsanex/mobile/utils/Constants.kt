/*
 * Holds one compile-time integer constant, 200, read as Constants.BYTES_200.
 */
package ru.torsanex.mobile.utils

object Constants {
    const val BYTES_200 = 200
}
