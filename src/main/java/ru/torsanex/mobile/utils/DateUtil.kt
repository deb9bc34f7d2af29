/*
 * Turns millisecond times into display strings for programme guides and durations. Every public
 * method hands its value and one shared SimpleDateFormat to parse, which wraps the value in a Date
 * and formats it. The guide patterns use the device's default locale and time zone. Both
 * getDuration overloads switch the duration format to GMT first.
 */
package ru.torsanex.mobile.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateUtil {
    companion object {
        private val FORMAT_EPG_START_FINISH = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val FORMAT_GET_EPG = SimpleDateFormat("ddMMyy", Locale.getDefault())
        private val FORMAT_EPG_SHOW_DATE = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        private val FORMAT_EPG_SHOW_DAY = SimpleDateFormat("EEEE", Locale.getDefault())
        private val FORMAT_DURATION = SimpleDateFormat("HH:mm", Locale.getDefault())

        private fun parse(time: Long, format: SimpleDateFormat): String {
            return format.format(Date(time))
        }

        /**
         * getDate and getEpgDate use the same dd.MM.yyyy pattern, so they return the same text.
         */
        fun getDate(time: Long): String {
            return parse(time, FORMAT_EPG_SHOW_DATE)
        }

        fun getEpgTime(time: Long): String {
            return parse(time, FORMAT_EPG_START_FINISH)
        }

        fun getEpgDate(time: Long): String {
            return parse(time, FORMAT_EPG_SHOW_DATE)
        }

        fun getEpgRequestTime(time: Long): String {
            return parse(time, FORMAT_GET_EPG)
        }

        fun getEpgDay(time: Long): String {
            return parse(time, FORMAT_EPG_SHOW_DAY)
        }

        fun getDuration(duration: Double): String {
            FORMAT_DURATION.timeZone = TimeZone.getTimeZone("gmt")
            // The value is taken as minutes. 90.0 gives 5,400,000 ms, which formats in GMT as
            // "01:30". HH is the hour of day, so 1,500 minutes gives "01:00".
            return parse((duration * 60.0 * 1000.0).toLong(), FORMAT_DURATION)
        }

        fun getDuration(duration: Long): String {
            FORMAT_DURATION.timeZone = TimeZone.getTimeZone("gmt")
            return parse(duration, FORMAT_DURATION)
        }
    }
}
