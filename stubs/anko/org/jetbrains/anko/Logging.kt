// Stand-in for Anko (org.jetbrains.anko) logging: AnkoLogger and info, written from this app's callers.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}
