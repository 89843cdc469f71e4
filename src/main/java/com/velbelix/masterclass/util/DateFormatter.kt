/*
 * Formats timestamps as Chinese-style dates and media positions as clock times, choosing the
 * pattern by how far the time lies from now.
 */
package com.velbelix.masterclass.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates of timestamps and times of media positions (both in ms), as the app shows them.
 */
object DateFormatter {

    /**
     * The full date ("2025年3月5日"); short unless full: the time today ("09:30"), the day this
     * year ("3月5日").
     */
    fun format(ms: Long, full: Boolean = false): String {
        // Both calendars use the default time zone, so the day boundary is local.
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        val pattern = when {
            // Any other year, past or future, gets the full date, so the day check below only
            // compares days within the same year.
            full || now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> "yyyy年M月d日"
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
            else -> "M月d日"
        }
        // A new formatter on each call, with the Chinese locale.
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(ms))
    }

    /**
     * A media position or length: "04:05", or "1:02:05" from an hour on.
     */
    fun formatTime(ms: Long): String {
        // Fractions of a second are dropped. Example: 59 999 ms gives "00:59", and 3 600 000 ms is
        // one hour, so it gives "1:00:00".
        val seconds = ms / 1000
        val hours = seconds / 3600
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
        else String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Widens to Long and formats the same way.
     */
    fun formatTime(ms: Int) = formatTime(ms.toLong())
}
