/*
 * Formats the current moment as an ISO 8601 string, a local or UTC date-time string, or epoch
 * seconds. The moment comes from the injected calendar provider.
 */
package com.amazon.tahoe.react.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * Each method calls calendarProvider again, so every result reflects the time the provider reports
 * at that call.
 */
class DateTimeUtils(private val calendarProvider: () -> Calendar) {
    private val iso8601TimeFormatter: SimpleDateFormat = SimpleDateFormat(ISO8601_TIME_FORMAT)
    private val localTimeFormatter: SimpleDateFormat = SimpleDateFormat(EVENT_DATE_TIME_FORMAT)
    /**
     * This uses the same pattern as the local formatter. Its only difference is the UTC time zone,
     * which the init block sets.
     */
    private val utcTimeFormatter: SimpleDateFormat = SimpleDateFormat(EVENT_DATE_TIME_FORMAT)

    fun getISO8601FormatDateTimeString(): String {
            val curDate = calendarProvider().time
            return iso8601TimeFormatter.format(curDate)
        }

    fun getLocalDateTimeString(): String {
            val curDate = calendarProvider().time
            return localTimeFormatter.format(curDate)
        }

    fun getUTCDateTimeString(): String {
            val curDate = calendarProvider().time
            return utcTimeFormatter.format(curDate)
        }

    /**
     * Integer division truncates, so 1999 milliseconds gives 1 second.
     */
    fun getCurrentTimeInSeconds(): Long = calendarProvider().timeInMillis / 1000

    init {
        utcTimeFormatter.timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {

        const val ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
        /**
         * Has no zone field, so local and UTC strings differ only in the clock values they show.
         */
        const val EVENT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
