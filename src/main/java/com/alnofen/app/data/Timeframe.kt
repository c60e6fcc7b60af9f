/*
 * Chart timeframes, each with an id and label, parsed leniently from either form.
 */
package com.alnofen.app.data

/** A chart timeframe with its id and display label. */
enum class Timeframe(val id: String, val label: String) {
    M1("1", "1m"), M5("5", "5m"), M15("15", "15m"), H1("60", "1H"), H4("240", "4H"), D("D", "D");
    companion object {
        /**
         * Trims and lowercases input, so "1H", "60m" and "60" all give H1; null or unknown text
         * returns null.
         */
        fun fromLabel(s: String?): Timeframe? = when (s?.trim()?.lowercase()) {
            "1", "1m" -> M1; "5", "5m" -> M5; "15", "15m" -> M15; "60", "1h", "60m" -> H1
            "240", "4h" -> H4; "d", "1d" -> D; else -> null
        }
    }
}
