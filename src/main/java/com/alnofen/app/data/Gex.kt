package com.alnofen.app.data

import java.util.Locale
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

// GEX payload parsing and display formatting.

private val gexJson = Json { ignoreUnknownKeys = true }

private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

/**
 * Parse a GEX body for one [market] into a [GexView]. Returns null when the
 * payload does not cover that future or its levels are absent/errored.
 */
fun parseGex(body: String, market: GexMarket): GexView? {
    // Malformed JSON or a non-object root throws here. Only missing or mistyped fields yield null.
    val root = gexJson.parseToJsonElement(body).jsonObject
    val fut = (root["futures"] as? JsonObject)?.get(market.fut) as? JsonObject ?: return null
    if (fut["error"] != null) return null
    val lv = fut["levels"] as? JsonObject ?: return null
    // Spot falls back to futures_price. Without either, no view is built.
    val spot = lv.num("spot") ?: fut.num("futures_price") ?: return null

    // Spot is always listed and other levels only when present. Ordered highest price first.
    val levels = listOfNotNull(
        lv.num("call_wall")?.let { GexLevel(LevelKind.CALL_WALL, it) },
        lv.num("zero_gamma")?.let { GexLevel(LevelKind.ZERO_GAMMA, it) },
        GexLevel(LevelKind.SPOT, spot),
        lv.num("put_wall")?.let { GexLevel(LevelKind.PUT_WALL, it) },
        lv.num("iv68_hi")?.let { GexLevel(LevelKind.IV_HI, it) },
        lv.num("iv68_lo")?.let { GexLevel(LevelKind.IV_LO, it) },
    ).sortedByDescending { it.price }

    val netGex = root.num("net_gex")
    val regime = (root["regime"] as? JsonPrimitive)?.contentOrNull
    val marketInfo = root["market"] as? JsonObject
    // Update time prefers options_ts, then data_ts, then fetched_at, all in seconds.
    val updatedSec = marketInfo?.num("options_ts") ?: marketInfo?.num("data_ts") ?: root.num("fetched_at")

    // Regime wins; fall back to the sign of net GEX when it is absent.
    val positiveGex = when {
        // Any regime other than "POSITIVE" counts as negative. A net GEX of exactly 0 also does.
        regime != null -> regime == "POSITIVE"
        netGex != null -> netGex > 0
        else -> null
    }

    return GexView(
        market,
        spot,
        netGex,
        positiveGex,
        levels,
        updatedSec,
        (root["stale"] as? JsonPrimitive)?.booleanOrNull == true,
    )
}

/** "GEX updated N min ago" text for an update time in seconds against the current time in millis. */
fun gexAgo(tsSec: Double?, nowMs: Long): String {
    if (tsSec == null) return "GEX updated time unknown"
    // Clamped at 0, so a timestamp ahead of now reads "GEX live".
    val min = max(0L, ((nowMs / 1000.0 - tsSec) / 60).toLong())
    return when {
        min < 1 -> "GEX live"
        min < 120 -> "GEX updated $min min ago"
        // Integer division, so 150 min gives "2 h" and 3000 min (50 h) gives "2 days".
        min / 60 < 48 -> "GEX updated ${min / 60} h ago"
        else -> "GEX updated ${(min / 60) / 24} days ago"
    }
}

/** GEX of 1B+ as B, else M; sign-prefixed. */
fun formatGex(v: Double): String {
    val abs = kotlin.math.abs(v)
    // For example, 1.234e9 gives "1.23B" and 5e8 gives "500M"; values under 0.5M show "0M".
    val body = if (abs >= 1e9) String.format(Locale.US, "%.2fB", abs / 1e9) else String.format(Locale.US, "%.0fM", abs / 1e6)
    // Negatives use the Unicode minus sign, and zero gets "+".
    return (if (v < 0) "−" else "+") + body
}

/** Level delta in points, sign-prefixed. */
fun formatPts(v: Double, decimals: Int = 2): String =
    (if (v < 0) "−" else "+") + formatPrice(kotlin.math.abs(v), decimals)

/** GEX sentence: how spot sits vs the nearest levels + regime. */
fun gexSummary(v: GexView): String {
    val regime = when (v.positive) {
        true -> "Net GEX is positive: dealer hedging tends to dampen moves, so price is often calmer."
        false -> "Net GEX is negative: dealer hedging can add to moves, so swings can be bigger."
        null -> "Net GEX is not available for this update."
    }
    val overhead = v.above?.kind?.label?.lowercase(Locale.ROOT)
    val cushion = v.below?.kind?.label?.lowercase(Locale.ROOT)
    val relation = when {
        overhead != null && cushion != null -> "Spot sits between the $cushion and the $overhead."
        overhead != null -> "Spot sits below the $overhead."
        cushion != null -> "Spot sits above the $cushion."
        else -> ""
    }
    // Filtering drops the empty relation when spot has no level on either side.
    return listOf(relation, regime, "Levels refresh through the session.").filter { it.isNotEmpty() }.joinToString(" ")
}
