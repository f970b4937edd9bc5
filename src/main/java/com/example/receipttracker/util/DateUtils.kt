/*
 * Converts the app's "yyyy-MM-dd HH:mm:ss" timestamp strings to and from Calendar values and
 * display text, using shared formatters held in one object.
 */
package com.example.receipttracker.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Centralized date/time formatting helpers. */
object DateUtils {
    private val FULL = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val DISPLAY = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val DISPLAY_FULL = SimpleDateFormat("yyyy MMM dd hh:mm a", Locale.getDefault())

    fun nowFull(): String = FULL.format(Date())

    fun fullToCalendar(s: String): Calendar {
        val c = Calendar.getInstance()
        // An unparseable string yields the current time instead of throwing.
        try { c.time = FULL.parse(s) ?: Date() } catch (_: Exception) { c.time = Date() }
        return c
    }

    fun calendarToFull(c: Calendar): String = FULL.format(c.time)

    fun calendarToDate(c: Calendar): String = DATE.format(c.time)

    /**
     * Unparseable input is returned unchanged; month names and AM/PM follow the device locale.
     */
    fun displayShort(s: String): String = try { DISPLAY_FULL.format(FULL.parse(s) ?: Date()) } catch (_: Exception) { s }
}
