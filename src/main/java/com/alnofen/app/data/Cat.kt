package com.alnofen.app.data

/**
 * App-side catalog metadata for a tradable market.
 * [ticker] defaults to the part of [id] after ':'; [kind] is derived from [id].
 */
data class Cat(
    val id: String,
    val name: String,
    val exchange: String,
    val tick: Double,
    val ticker: String = id.substringAfter(':'),
    val kind: String = kindOf(id),
)
