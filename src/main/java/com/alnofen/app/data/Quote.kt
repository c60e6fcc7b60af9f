package com.alnofen.app.data

/** Last price, previous close and sparkline values for a symbol. */
data class Quote(val last: Double, val prevClose: Double?, val spark: List<Double>, val realtime: Boolean) {
    val change: Double? get() = prevClose?.let { last - it }
    /**
     * Null when prevClose is missing or zero; 110 against 100 gives 10.0.
     */
    val changePct: Double? get() = prevClose?.takeIf { it != 0.0 }?.let { (last - it) / it * 100 }
}
