package com.alnofen.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val json = Json { ignoreUnknownKeys = true }

/** Job results carry {"ok":bool,"v":value} — unwrap to the raw value, or null. */
fun jobValue(raw: String): String? = runCatching {
    val root = json.parseToJsonElement(raw).jsonObject
    // The value is returned as JSON text, so callers parse it again. A missing or false "ok" gives
    // null.
    if (root["ok"]?.jsonPrimitive?.booleanOrNull == true) root["v"]?.toString() else null
}.getOrNull()

/**
 * Search results: an array of objects with a canonical id plus name, ticker,
 * exchange, kind and tick size. Entries without an "exchange:ticker" id are
 * skipped, duplicates dropped; any parse failure yields an empty list.
 */
fun parseFind(v: String): List<Cat> = runCatching {
    json.parseToJsonElement(v).jsonArray.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val id = canonicalId(o.str("id"))
        if (!id.contains(':')) return@mapNotNull null
        // When "k" is absent, the kind is derived from the id.
        val source = o.str("k").ifEmpty { kindOf(id) }
        Cat(
            id = id,
            name = o.str("n").ifEmpty { o.str("t") },
            exchange = o.str("x"),
            tick = o["tick"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            ticker = o.str("t").ifEmpty { id.substringAfter(':') },
            kind = source,
        )
    }.distinctBy { it.id }
}.getOrDefault(emptyList())

/**
 * A missing key or JSON null reads as "", which triggers the ifEmpty fallbacks.
 */
private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""

/**
 * Page quote payload: {d:[[t,o,h,l,c,v]...], i:[...]} with daily and intraday
 * bars; mapped through the same quoteFrom as the bars path. Returns null on
 * any parse failure.
 */
fun parsePageQuote(v: String): Quote? = runCatching {
    val o = json.parseToJsonElement(v).jsonObject
    // Page quotes are always flagged realtime. With no "d" bars, quoteFrom yields null.
    quoteFrom(pageBars(o, "d"), pageBars(o, "i"), true)
}.getOrNull()

private fun pageBars(o: JsonObject, k: String): List<Bar> {
    val arr = o[k] as? JsonArray ?: return emptyList()
    return arr.map { row ->
        val a = row.jsonArray
        val t = a.pageNum(0).toLong()
        Bar(
            // Millisecond timestamps are brought down to seconds.
            time = if (t > 100_000_000_000L) t / 1000 else t,
            open = a.pageNum(1), high = a.pageNum(2),
            low = a.pageNum(3), close = a.pageNum(4), volume = a.pageNum(5),
        )
    }
}

/**
 * A missing or non-numeric cell becomes 0.0, including prices.
 */
private fun JsonArray.pageNum(i: Int): Double =
    getOrNull(i)?.jsonPrimitive?.doubleOrNull ?: 0.0
