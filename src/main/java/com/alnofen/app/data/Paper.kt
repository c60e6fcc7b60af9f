package com.alnofen.app.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val paperJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/** Decode a paper snapshot payload, or null if it can't be read or isn't paper. */
fun parsePaper(raw: String): PaperSnapshot? {
    val snap = runCatching { paperJson.decodeFromString(PaperSnapshot.serializer(), raw) }.getOrNull()
    // A payload that decodes but whose t is not "paper" still yields null.
    return snap?.takeIf { it.t == "paper" }
}

/** Round to a tick size; returns [v] unchanged when tick is ≤0. */
fun roundTick(v: Double, tick: Double): Double =
    if (tick <= 0) v else BigDecimal(round(v / tick) * tick).setScale(10, RoundingMode.HALF_UP).toDouble()

/** SL/TP target price from an integer tick distance, direction-aware per side. */
fun bracketPrice(side: String, entry: Double, ticks: Int, tick: Double, takeProfit: Boolean): Double? {
    if (ticks <= 0 || entry <= 0 || tick <= 0) return null
    // Any side other than "sell" counts as long.
    val long = side != "sell"
    val dir = if (long) 1 else -1
    // Sell take-profit example: entry 100, 5 ticks of 0.25 gives 98.75.
    val sign = dir * if (takeProfit) 1 else -1
    return roundTick(entry + sign * ticks * tick, tick)
}

/** Projected bracket P&L, rounded to cents. */
fun bracketValue(side: String, qty: Double, entry: Double, level: Double, pointValue: Double): Double {
    val long = side != "sell"
    val raw = (level - entry) * qty * pointValue * if (long) 1 else -1
    // Rounds to cents, for example 12.3456 to 1234.56 to 1235 to 12.35.
    return (raw * 100).roundToLong() / 100.0
}

/** Default limit/stop price offset 10 ticks from the last price. */
fun defaultOrderPrice(type: OrderType, side: String, last: Double, tick: Double): Double {
    val long = side != "sell"
    // Stops go past last in the trade direction and limits go the other way; a buy limit with last
    // 50 and tick 0.5 gives 45.
    val away = if (type == OrderType.STOP) 1 else -1
    val dir = away * if (long) 1 else -1
    return roundTick(last + dir * 10 * tick, tick)
}

/** Tick step for bracket adjustment. */
fun bracketStep(spec: PaperSpec?, last: Double?): Int =
    if (spec == null || spec.kind == "futures") 4
    else if (last == null || spec.tick <= 0) 100
    else max(1, round(last * 0.001 / spec.tick).toInt())

fun orderJson(side: String, type: OrderType, qty: Double, price: Double?, sl: Double?, tp: Double?): String =
    buildJsonObject {
        put("side", if (side == "sell") "sell" else "buy")
        put("type", type.id)
        put("qty", qty)
        // A market order never carries a price, even when one is passed.
        if (type != OrderType.MARKET && price != null) put("price", price)
        if (sl != null) put("sl", sl)
        if (tp != null) put("tp", tp)
    }.toString()

/** `$3,861.00`; [sign] prefixes an explicit `+` for positives. */
fun money(v: Double, sign: Boolean = false): String {
    // Only the magnitude is formatted; the sign replaces the leading $ below.
    val s = String.format(Locale.US, "$%,.2f", abs(v))
    return when {
        v < 0 -> "\u2212$" + s.substring(1)
        sign && v > 0 -> "+$" + s.substring(1)
        else -> s
    }
}

fun priceText(v: Double?, decimals: Int): String =
    if (v == null) "\u2014" else String.format(Locale.US, "%,.${decimals.coerceIn(0, 8)}f", v)

fun qtyText(q: Double): String =
    BigDecimal(q).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
