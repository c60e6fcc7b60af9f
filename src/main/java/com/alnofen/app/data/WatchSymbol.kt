package com.alnofen.app.data

data class WatchSymbol(
    val id: String,
    val ticker: String,
    val name: String,
    val source: Source,
    val decimals: Int,
    val exchange: String,
) {
    /** The part of the id after its last ':'. */
    val chartTicker: String get() = id.substringAfterLast(':')
    val title: String get() = if (exchange.isEmpty()) chartTicker else "$chartTicker \u00b7 $exchange"

    /**
     * Decimals to print for [price]. Crypto scales with the price; everything
     * else uses [decimals].
     */
    fun decimalsFor(price: Double): Int {
        // Crypto is known by its source or by the id's prefix before the first ':'.
        val crypto = source == Source.CRYPTO || id.substringBefore(':') in CRYPTO_VENUES
        return when {
            !crypto -> decimals
            // For crypto, 1500.0 shows 0 decimals, 0.5 shows 4, 0.001 shows 6.
            price >= 1000.0 -> 0
            price >= 1.0 -> 2
            price >= 0.01 -> 4
            else -> 6
        }
    }
}
