/*
 * Stores one price alert and derives display labels from its raw fields.
 */
package com.alnofen.app.data

/** User-created price alert. */
data class PriceAlert(
    val id: String,
    val symbol: String,
    val cond: String,
    val price: Double,
    val message: String,
    val freq: String,
    val active: Boolean,
) {
    val ticker get() = displayAlertSymbol(symbol)
    val condLabel get() = ALERT_CONDS[cond] ?: "Crossing"
    /**
     * Any freq value other than "every" is shown as one-shot.
     */
    val freqLabel get() = if (freq == "every") "Every time" else "Only once"
}
