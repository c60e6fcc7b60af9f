package com.alnofen.app.data

/** Alert conditions, key -> label, in display order. */
val ALERT_CONDS = LinkedHashMap<String, String>().apply {
    // Insertion order sets the display order, and the keys also validate stored conditions.
    put("crossing", "Crossing"); put("crossing_up", "Crossing up"); put("crossing_down", "Crossing down")
    put("greater", "Greater than"); put("less", "Less than")
}

/** Symbol with its venue prefix removed. */
fun displayAlertSymbol(raw: String): String =
    raw.replace(Regex("^(futures|binance|coinbase|hyperliquid|fx):", RegexOption.IGNORE_CASE), "")

/**
 * Parse one alert doc into the shared [PriceAlert].
 *  Null when the symbol is missing or empty, or the price is missing or
 *  not finite. Unknown conditions fall back to "crossing".
 */
fun alertFrom(id: String, d: Map<String, Any?>): PriceAlert? {
    val symbol = d["symbol"] as? String ?: return null
    // Any Number is accepted, so integer and double prices both parse.
    val price = (d["price"] as? Number)?.toDouble() ?: return null
    if (symbol.isEmpty() || !price.isFinite()) return null
    return PriceAlert(
        id = id,
        symbol = symbol,
        cond = (d["cond"] as? String)?.takeIf { it in ALERT_CONDS } ?: "crossing",
        price = price,
        message = d["message"] as? String ?: "",
        freq = if (d["freq"] == "every") "every" else "once",
        active = d["active"] == true,
    )
}

/** Condition-row price presentation. */
fun alertPrice(x: Double): String = if (kotlin.math.abs(x) < 1) {
    // Below 1, up to 8 decimals with trailing zeros cut, e.g. 0.000123 gives "0.000123".
    java.lang.String.format(java.util.Locale.US, "%.8f", x).trimEnd('0').trimEnd('.').ifEmpty { "0" }
} else {
    // Decimals are counted from a 6-place rendering with zeros trimmed, e.g. 1234.5 gives 1 and is
    // raised to 2, so the result is "1,234.50".
    val dec = java.lang.String.format(java.util.Locale.US, "%.6f", x).trimEnd('0').substringAfter('.', "").length
    java.lang.String.format(java.util.Locale.US, "%,." + maxOf(2, dec) + "f", x)
}
