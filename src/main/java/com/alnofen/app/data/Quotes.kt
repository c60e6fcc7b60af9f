package com.alnofen.app.data

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val json = Json { ignoreUnknownKeys = true }

/**
 * Default watchlist: section headings ("###" prefix) followed by
 * futures / forex / crypto symbols in canonical form.
 */
val DEFAULT_ITEMS: List<String> = listOf(
    "###FUTURES",
    "futures:NQ1!", "futures:ES1!", "futures:YM1!",
    "futures:RTY1!", "futures:GC1!", "futures:CL1!",
    "###FOREX",
    "fx:EURUSD", "fx:GBPUSD", "fx:USDJPY",
    "###CRYPTO",
    "binance:BTCUSDT", "binance:ETHUSDT",
)

/** The symbols (never section markers) of the default watchlist. */
val DEFAULT_WATCHLIST: List<WatchSymbol> =
    DEFAULT_ITEMS.filterNot(::isSection).map(::symbolOf)

// ---------- wire / payload parsing ----------

/**
 * Split the site's bars payload into bars plus its realtime flag.
 * Each bar is an array [t, o, h, l, c, v?]; a missing volume reads as 0.
 */
fun parseSiteBars(body: String): Pair<List<Bar>, Boolean> {
    val root = json.parseToJsonElement(body).jsonObject
    val rt = root["rt"]?.jsonPrimitive?.booleanOrNull ?: false
    // A missing or non-array "bars" still returns the parsed rt flag.
    val arr = root["bars"] as? JsonArray ?: return emptyList<Bar>() to rt
    val bars = arr.map {
        val row = it.jsonArray
        Bar(
            time = row[0].jsonPrimitive.double.toLong(),
            open = row[1].jsonPrimitive.double,
            high = row[2].jsonPrimitive.double,
            low = row[3].jsonPrimitive.double,
            close = row[4].jsonPrimitive.double,
            volume = row.getOrNull(5)?.jsonPrimitive?.double ?: 0.0,
        )
    }
    return bars to rt
}

/** Kline rows: [openTime(ms), open, high, low, close, volume, ...]. */
fun parseKlines(body: String): List<Bar> {
    val arr = json.parseToJsonElement(body).jsonArray
    return arr.map {
        val row = it.jsonArray
        Bar(
            time = row[0].jsonPrimitive.content.toLong() / 1000,
            open = row[1].jsonPrimitive.content.toDouble(),
            high = row[2].jsonPrimitive.content.toDouble(),
            low = row[3].jsonPrimitive.content.toDouble(),
            close = row[4].jsonPrimitive.content.toDouble(),
            volume = row[5].jsonPrimitive.content.toDouble(),
        )
    }
}

// ---------- derivation ----------

/**
 * Derive a card quote from two sets of bars: daily bars give the previous
 * close, intraday bars give the freshest price and the sparkline. If the
 * intraday feed hasn't printed anything at or after the last daily bar,
 * the latest daily close stands in as the price.
 */
fun quoteFrom(
    daily: List<Bar>,
    intraday: List<Bar>,
    realtime: Boolean,
    sparkPoints: Int = 32,
): Quote? {
    if (daily.isEmpty()) return null
    // Sorting first lets the last and second-to-last elements mean the newest and previous daily
    // bars, whatever order the input came in.
    val dailySorted = daily.sortedBy { it.time }
    val lastDaily = dailySorted.last()

    val fresh = intraday.maxByOrNull { it.time }
    // Intraday older than the last daily bar is ignored. With the last daily bar at time 1000 and
    // the freshest intraday bar at 900, the price is the daily close.
    val price = if (fresh != null && fresh.time >= lastDaily.time) fresh.close else lastDaily.close
    // A single daily bar gives no previous close, so prevClose is null.
    val prevClose = if (dailySorted.size > 1) dailySorted[dailySorted.size - 2].close else null
    // The sparkline keeps the newest sparkPoints closes in ascending time. With no intraday bars
    // it is empty.
    val spark = intraday.sortedBy { it.time }.takeLast(sparkPoints).map { it.close }

    return Quote(price, prevClose, spark, realtime)
}

/** Min–max normalise a series to 0f..1f for the sparkline. */
fun normalise(values: List<Double>): List<Float> {
    if (values.isEmpty()) return emptyList()
    val min = values.min()
    val max = values.max()
    // A flat series would divide 0 by 0, so every point is drawn at mid-height.
    if (max == min) return values.map { 0.5f }
    // For example, [10, 15, 20] becomes [0.0, 0.5, 1.0].
    return values.map { ((it - min) / (max - min)).toFloat() }
}

fun formatPrice(v: Double, decimals: Int): String =
    String.format(Locale.US, "%,.${decimals}f", v)

fun formatPct(p: Double): String {
    val body = String.format(Locale.US, "%.2f%%", kotlin.math.abs(p))
    // Negatives take U+2212 rather than a hyphen, and zero gets "+". -1.234 gives "−1.23%".
    return (if (p < 0.0) "\u2212" else "+") + body
}
