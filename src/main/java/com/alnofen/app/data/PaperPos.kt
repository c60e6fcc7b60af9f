/*
 * Holds one paper position as an immutable, serializable record: a symbol, a side, a quantity, an
 * average entry and optional extra prices.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input; decoding then uses those defaults.
 */
@Serializable
data class PaperPos(
    val sym: String,
    val side: String,
    val qty: Double,        // units
    val avg: Double,        // average entry
    val last: Double? = null,
    val pnl: Double = 0.0,
    val sl: Double? = null,
    val tp: Double? = null
)
