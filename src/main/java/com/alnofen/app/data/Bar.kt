package com.alnofen.app.data

/** One OHLCV bar of a quote source; [time] in epoch seconds. */
data class Bar(
    val time: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double,
)
