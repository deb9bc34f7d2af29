package ru.torsanex.mobile.utils

import android.content.Context
import ru.torsanex.mobile.R

class VideoFormatTextUtil(applicationContext: Context) {


    companion object {
        fun fromServerToUserFormat(
            context: Context,
            serverFormats: List<String>
        ): List<String> {
            // format_keys and format_values must be parallel arrays of equal order.
            val from: Array<String> = context.resources.getStringArray(R.array.format_keys)
            val to: Array<String> = context.resources.getStringArray(R.array.format_values)
            return serverFormats.map {
                // Matching lowercases the server value. A format absent from format_keys is shown
                // as the server sent it.
                to.getOrNull(from.indexOf(it.toLowerCase())) ?: it
            }
        }
    }
}
