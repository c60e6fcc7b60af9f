/*
 * Holds the manual trade form as raw strings, reports the first failing check through error, and
 * builds the trade document with newTradeDoc.
 */
package com.alnofen.app.ui.m4

import com.alnofen.app.data.newTradeDoc
import java.time.LocalDate

/** Manual-entry validation and doc build. */
data class NewTrade(
    val instrument: String = "NQ",
    val direction: String = "long",
    val date: String = LocalDate.now().toString(),
    val entry: String = "",
    val exit: String = "",
    val size: String = "1",
    val fees: String = "0",
) {
    /**
     * Checks return the first failing message in order, or null when all pass; size "0" parses but
     * fails the above-zero check.
     */
    val error: String?
        get() {
            if (instrument.isBlank() || runCatching { LocalDate.parse(date) }.isFailure)
                return "Instrument and a date (YYYY-MM-DD) are required."
            if (entry.toDoubleOrNull() == null || exit.toDoubleOrNull() == null || size.toDoubleOrNull() == null)
                return "Entry, exit and size are required."
            if ((size.toDoubleOrNull() ?: 0.0) <= 0.0) return "Size must be above 0."
            if (fees.isNotBlank() && fees.toDoubleOrNull() == null) return "Fees must be a number."
            return null
        }

    fun doc(): Map<String, Any?> = newTradeDoc(
        instrument.trim().uppercase(), direction, date,
        null, entry.toDouble(), exit.toDouble(), size.toDouble(), fees.toDoubleOrNull() ?: 0.0,
    )
}
