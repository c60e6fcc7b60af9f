package com.alnofen.app.data

/**
 * The active series as parallel arrays. Bar *n* spans `[t[n], t[n]+step]`. Time↔index
 * conversions go through [indexOf]/[timeAt].
 */
class Bars(
    val n: Int,
    val t: LongArray,
    val o: DoubleArray,
    val h: DoubleArray,
    val l: DoubleArray,
    val c: DoubleArray,
    val v: DoubleArray,
) {
    /**
     * Taken from the last two bars and floored at 1 ms so divisions never hit zero; with fewer
     * than two bars it falls back to 60 000 ms.
     */
    val step: Long
        get() = if (n >= 2) (t[n - 1] - t[n - 2]).coerceAtLeast(1L) else 60_000L

    /** Fractional bar index where wall-clock [time] falls (extrapolated beyond the data). */
    fun indexOf(time: Long): Double {
        if (n == 0) return 0.0
        if (time >= t[n - 1]) return (n - 1) + (time - t[n - 1]).toDouble() / step
        if (time <= t[0]) return (time - t[0]).toDouble() / step
        var lo = 0
        var hi = n - 1
        // Keeps t[lo] <= time < t[hi]; it ends on adjacent bars, so a gap interpolates by its own
        // width.
        while (hi - lo > 1) {
            val m = (lo + hi) ushr 1
            if (t[m] <= time) lo = m else hi = m
        }
        val span = (t[hi] - t[lo]).coerceAtLeast(1L)
        return lo + (time - t[lo]).toDouble() / span
    }

    /** Wall time at fractional index [i] (extrapolated past the last bar) — the inverse of [indexOf]. */
    fun timeAt(i: Double): Long {
        if (n == 0) return 0L
        if (i >= n - 1) return t[n - 1] + ((i - (n - 1)) * step).toLong()
        if (i <= 0.0) return t[0] + (i * step).toLong()
        val b = i.toInt()
        return t[b] + ((i - b) * (t[b + 1] - t[b])).toLong()
    }
}
