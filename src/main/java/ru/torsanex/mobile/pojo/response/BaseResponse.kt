/*
 * Common base for API responses, carrying an optional error and a server timestamp.
 */
package ru.torsanex.mobile.pojo.response

open class BaseResponse {
    var error: Error? = null
        private set

    var servertime: Long = 0
        private set

    inner class Error(
            val message: String,
            val code: Int
    )
}
