/*
 * Extension helpers that share no state. They convert pixels and dp through the system display
 * density, check strings and EditText fields, look up a file path for a content Uri, shorten
 * LiveData observation, walk list pairs and format millisecond durations.
 */
package ru.torsanex.mobile.utils

import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Patterns
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import ru.torsanex.mobile.R

/**
 * Divides by density and truncates, so at density 2.0, 101.pxToDp gives 50.
 */
val Int.pxToDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Float.px: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * True for null, blank text and "null" in any case, such as "NULL".
 */
fun String?.isBadValue(): Boolean {
    return this == null
            || isNullOrBlank()
            || toLowerCase().equals("null")
}

/**
 * Returns the MediaStore DATA value of the first row, or null for a null Uri or an empty result.
 * The finally block closes any cursor the query returned.
 */
fun Uri?.realPath(context: Context): String? {
    if (this == null) {
        return null
    }

    var cursor: Cursor? = null
    try {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(this, projection, null, null, null)
        val columnIndex: Int = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

        if (cursor.moveToFirst()) {
            val result: String? = cursor.getString(columnIndex)
            return result
        }
    } finally {
        if (cursor != null) {
            cursor.close()
        }
    }

    return null
}

/**
 * A blank field also gets error_empty_edittext set as its error, so isNotEmpty sets that error
 * too.
 */
fun EditText.isEmpty(): Boolean {
    val str = text.toString()
    if (str.trim().isEmpty()) {
        error = context.getString(R.string.error_empty_edittext)
        return true
    }
    return false
}

fun EditText.isNotEmpty(): Boolean = !isEmpty()

fun EditText.getTextWithTrim(): String = text.toString().trim()

fun String.isValidEmail() = isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun <T, L : LiveData<T>> LifecycleOwner.observe(
    liveData: L,
    body: (T) -> Unit
) = liveData.observe(this, Observer<T>(body))

/**
 * Uses observeForever, so the observer is not tied to any lifecycle.
 */
fun <T, L : LiveData<T>> observe(
    liveData: L,
    body: (T) -> Unit) = liveData.observeForever(Observer<T>(body))

fun <T, L : LiveData<T>> LifecycleOwner.observeNullable(
    liveData: L,
    body: (T?) -> Unit
) = liveData.observe(this, Observer<T?>(body))

/**
 * Calls action once per pair of a list element and a receiver item, passing the item when by
 * matches and null otherwise. So 3 elements and 2 items give 6 calls. The receiver is returned
 * unchanged.
 */
public inline fun <T, R> List<T>.changeBy(list: List<R>, by: (it: T, it2: R) -> Boolean, action: (T?, R?) -> Unit): List<T> {
    for (element in list) {
        for (item in this) {
            // the current item when it matches element, else null
            val match = if (by.invoke(item, element)) item else null
            action(match, element)
        }
    }
    return this
}

public fun <T> Collection<T>?.isNotNullAndEmpty(): Boolean = this != null && !isEmpty()

fun Long.formatMsToHourMinutes(): String {
    // Hours count from the duration rounded to the minute, so 59.5 min gives "1:00", not "0:60".
    val hours = ((this + TimeUnit.SECONDS.toMillis(30)) / TimeUnit.HOURS.toMillis(1))
    // At 5,400,000 ms, hours is 1 and the remaining 1,800,000 ms rounds to 30, giving "1:30".
    // Minutes under 10 get a leading zero.
    val minutes = ((this - TimeUnit.HOURS.toMillis(hours)) / TimeUnit.MINUTES.toMillis(1).toDouble())
        .roundToInt()
    return hours.toString() + ":" + (if (minutes < 10) "0$minutes" else minutes.toString())
}

/**
 * Minutes are not capped at 59 and seconds get no padding, so 125,000 ms gives "2:5".
 */
fun Long.formatMsToMinuteSeconds(): String {
    val minutes: Int =
        (this / TimeUnit.MINUTES.toMillis(1)).toInt()
    val seconds: Int =
        ((this % TimeUnit.MINUTES.toMillis(1)) / TimeUnit.SECONDS.toMillis(1)).toInt()
    return "$minutes:$seconds"
}
