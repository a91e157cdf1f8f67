/*
 * Formats times as strings with SimpleDateFormat in the default locale.
 */
package com.lorlavel.contactsapp.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtils {
    val PATTERN_DATE_DEFAULT = "dd/MM/yyyy"
    /**
     * "HH" is the 24-hour clock, so 13:05 and 01:05 format apart.
     */
    val PATTERN_DATETIME_DEFAULT = "yyyy/MM/dd HH:mm:ss"
    val PATTERN_DATE = "yyyy-MM-dd"

    /**
     * This overload defaults to date and time, while the Date overload defaults to date only;
     * passing the pattern on keeps the caller's choice.
     */
    fun formatDate(time: Long, pattern: String = PATTERN_DATETIME_DEFAULT): String {
        return formatDate(Date(time), pattern)
    }

    fun formatDate(date: Date, pattern: String = PATTERN_DATE_DEFAULT): String {
        // A bad pattern throws inside SimpleDateFormat and yields an empty string.
        return try {
            val formatter = SimpleDateFormat(pattern, Locale.getDefault())
            formatter.format(date)
        } catch (e: Exception) {
            ""
        }
    }
}
