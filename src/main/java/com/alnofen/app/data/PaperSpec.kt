package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * Static trading spec for one paper-tradable instrument.
 */
@Serializable
data class PaperSpec(
    val symbol: String,
    val kind: String,
    val tick: Double,        // minimum price increment
    val pointValue: Double,
    val minQty: Double = 1.0,
    val maxQty: Double = 500.0,
    val decimals: Int = 2,
)
