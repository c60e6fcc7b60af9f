package com.alnofen.app.data

import kotlinx.serialization.json.Json

/*
 * Chart page URL + origin, the bridge-state JSON parser and the chart-id helpers.
 */

const val CHART_URL = "https://charts.example/charts"
/**
 * Origin of CHART_URL, kept as its own constant.
 */
const val CHART_ORIGIN = "https://charts.example"

/**
 * Unknown keys are skipped, so fields added by the page don't break parsing. Lenient mode also
 * accepts loosely quoted JSON.
 */
private val bridgeJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** Parse the JSON string the page posts; null unless it is a "state" message. */
fun parseBridge(raw: String): BridgeState? = runCatching { bridgeJson.decodeFromString(BridgeState.serializer(), raw) }
    .getOrNull()?.takeIf { it.t == "state" }

/** The chart-id our app uses == the watchlist item id. */
fun chartIdFor(s: WatchSymbol): String = s.id

/** Just the symbol: no exchange prefix, no futures suffix, no USDT quote — what the user sees. */
fun displayTicker(chartId: String): String {
    // "BINANCE:BTCUSDT" gives "BTCUSDT". An id without ':' is kept whole.
    val t = chartId.substringAfter(':')              // drop exchange:, or whole id if none
    return when {
        // "CME:ES1!" gives "ES".
        t.endsWith("1!") || t.endsWith("2!") -> t.dropLast(2)
        // Needs length > 4, so a bare "USDT" stays "USDT" instead of becoming empty.
        t.endsWith("USDT") && t.length > 4 -> t.dropLast(4)
        else -> t
    }
}

/** Futures-suffixed symbol (1!/2!); an id without an exchange prefix also counts as futures. */
fun isFuturesId(chartId: String): Boolean {
    // A bare id like "ES1!" or "ES" has no exchange prefix, so it returns true without a suffix
    // check.
    if (!chartId.contains(':')) return true
    val t = chartId.substringAfter(':')
    return t.endsWith("1!") || t.endsWith("2!")
}

/** Encode a Kotlin string as a single-quoted JS string literal. Backslash and quote are
 *  backslash-escaped; control chars, '<' (so a raw </script> can't close an inline script)
 *  and U+2028/U+2029 (JS line terminators) become \uXXXX escapes. */
fun jsString(s: String): String = buildString {
    // Escaping only covers the characters inside the quotes; these two quotes delimit the literal.
    append('\'')
    for (c in s) when (c) {
        '\\' -> append("\\\\"); '\'' -> append("\\'")
        '<', '\u2028', '\u2029' -> append(String.format("\\u%04x", c.code))
        else -> if (c.code < 0x20) append(String.format("\\u%04x", c.code)) else append(c)
    }
    append('\'')
}
