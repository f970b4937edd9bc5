/*
 * Lists the supported currency codes and formats amounts with them.
 */
package com.example.receipttracker.util

import java.util.Locale

object CurrencyUtils {
    val SUPPORTED = listOf("USD", "EUR", "GBP", "CHF", "CAD", "AUD", "JPY")

    /** The currency's place in SUPPORTED; an unknown or missing one gives the first. */
    fun indexOfSafe(code: String?) = SUPPORTED.indexOf(code).coerceAtLeast(0)

    /**
     * Locale.US keeps a dot as the decimal mark. 12.5 with EUR gives 12.50 EUR; with a null
     * currency, trim drops the trailing space and leaves 12.50.
     */
    fun format(amount: Double, currency: String?) = "%.2f %s".format(Locale.US, amount, currency ?: "").trim()
}
