/*
 * Turns raw journal document maps into JournalTrade values, derives P&L and Win/Loss/Breakeven
 * labels, and summarises a calendar month as a weekday grid and as monthly stats. journalPnl is
 * used both when parsing, as a fallback for a missing stored pnl, and when building new documents,
 * so stored and recomputed figures follow one rule. Both month functions match trades by string
 * prefix against YearMonth.toString(), so trade dates must be ISO "yyyy-MM-dd" strings.
 */
package com.alnofen.app.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.abs

/**
 * Numeric strings parse too, which matters because newTradeDoc stores prices as strings;
 * unparsable strings and other types give null.
 */
private fun Any?.toD(): Double? = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull()
    else -> null
}

fun journalTradeFrom(id: String, d: Map<String, Any?>): JournalTrade? {
    // documents whose id starts with `_` are not trades
    if (id.startsWith("_")) return null
    // A document without a string date is dropped entirely rather than kept with a blank date.
    val date = d["date"] as? String ?: return null
    // A stored pnl wins; only when it is missing or unparsable is it recomputed from prices, and
    // it stays null if entry, exit or size is absent.
    val pnl = d["pnl"].toD() ?: journalPnl(
        d["direction"] as? String, d["entryPrice"].toD(), d["exitPrice"].toD(),
        d["positionSize"].toD(), d["fees"].toD()
    )
    @Suppress("UNCHECKED_CAST")
    val tags = (d["tags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    return JournalTrade(
        id = id,
        instrument = d["instrument"] as? String ?: "",
        direction = d["direction"] as? String ?: "long",
        date = date,
        time = d["time"] as? String,
        positionSize = d["positionSize"].toD(),
        pnl = pnl,
        tags = tags
    )
}

/** Realised P&L from prices, signed by direction; null while entry, exit or size is
 *  missing. Fees subtract. */
fun journalPnl(
    direction: String?, entry: Double?, exit: Double?, size: Double?, fees: Double?
): Double? {
    if (entry == null || exit == null || size == null) return null
    // Any direction other than "short", null included, counts as long. Example: short, entry 100,
    // exit 90, size 2 gives gross 20; fees 1 leave 19.
    val gross = if (direction == "short") (entry - exit) * size else (exit - entry) * size
    return gross - (fees ?: 0.0)
}

fun journalResult(pnl: Double?): String? = when {
    // Exactly zero is Breakeven, not a win or loss.
    pnl == null -> null
    pnl > 0 -> "Win"
    pnl < 0 -> "Loss"
    else -> "Breakeven"
}

/** Grid days for a calendar month, Mon–Fri only (weekends skipped), with leading blanks
 *  before the first weekday. */
fun monthCells(month: YearMonth, trades: List<JournalTrade>): List<DayCell?> {
    val inMonth = trades.filter { it.date.startsWith(month.toString()) }
    val byDate = inMonth.groupBy { it.date }
    val days = (1..month.lengthOfMonth()).map { month.atDay(it) }
        .filter { it.dayOfWeek.value <= 5 }
    if (days.isEmpty()) return emptyList()
    // Blanks put the first weekday in its column of a five-column grid: a month starting on
    // Wednesday gets 2; one starting on a weekend starts on Monday and gets 0.
    val lead = days.first().dayOfWeek.value - DayOfWeek.MONDAY.value
    val cells = List<DayCell?>(lead) { null } + days.map { day ->
        val ts = byDate[day.toString()] ?: emptyList()
        val pnl = ts.mapNotNull { it.pnl }
        // pnl is null when no trade that day has a P&L, keeping "nothing closed" apart from a zero
        // total; trades counts every trade that day, open ones included.
        DayCell(date = day, pnl = pnl.takeIf { it.isNotEmpty() }?.sum(), trades = ts.size)
    }
    return cells
}

fun monthStats(month: YearMonth, trades: List<JournalTrade>): MonthStats {
    val inMonth = trades.filter { it.date.startsWith(month.toString()) }
    val closed = inMonth.mapNotNull { it.pnl }
    // Only trades with a P&L make a day count as traded, which is why the !! below cannot fail.
    val byDate = inMonth.filter { it.pnl != null }.groupBy { it.date }
    val perDay = byDate.mapValues { (_, ts) -> ts.sumOf { it.pnl!! } }
    // Win days compare day totals, so a day with one win and a larger loss is not a win day.
    return MonthStats(
        winDays = perDay.values.count { it > 0 },
        tradedDays = perDay.size,
        avgTrade = if (closed.isEmpty()) null else closed.average(),
        net = closed.sum(),
        closed = closed.size
    )
}

fun formatUsd(v: Double): String {
    // Zero is shown with "+", and negatives use a Unicode minus sign, not a hyphen.
    val sign = if (v < 0) "−" else "+"
    return sign + "$" + formatPrice(abs(v), 2)
}

/** Builds a new journal document; prices are stored as strings, P&L and result are derived. */
fun newTradeDoc(
    instrument: String, direction: String, date: String, time: String?,
    entry: Double, exit: Double, size: Double, fees: Double
): Map<String, Any?> {
    // All arguments are non-null here, so pnl is always set and result is always one of the three
    // labels.
    val pnl = journalPnl(direction, entry, exit, size, fees)
    return mapOf<String, Any?>(
        "instrument" to instrument,
        "direction" to direction,
        "date" to date,
        "time" to time,
        "entryPrice" to entry.toString(),
        "exitPrice" to exit.toString(),
        "positionSize" to size.toString(),
        "fees" to fees.toString(),
        "stopLoss" to null,
        "takeProfit" to null,
        "session" to "",
        "setup" to "",
        "account" to "",
        "tags" to emptyList<String>(),
        "playbookId" to null,
        "rulesMet" to null,
        "notes" to "",
        "screenshotDataUrl" to null,
        "pnl" to pnl,
        "riskAmount" to null,
        "riskPercent" to null,
        "rMultiple" to null,
        "plannedRR" to null,
        "result" to journalResult(pnl)
    )
}
