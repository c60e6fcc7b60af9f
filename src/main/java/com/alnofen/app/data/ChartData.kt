/*
 * Holds one chart's bars, settings, models and drawings. n forwards the bar count, and decimals
 * derives display precision from tick.
 */
package com.alnofen.app.data

class ChartData(
    val key: String,
    val sym: String,
    val tf: String,
    val tz: String,
    val tick: Double,
    val bars: Bars,
    val volume: Boolean,
    val models: List<Model>,
    val drawings: List<Drawing>,
) {
    val n get() = bars.n
    /** decimals derived from tick, e.g. 0.01 → 2; 2 when tick is not positive */
    val decimals: Int get() = when {
        !(tick > 0) -> 2
        else -> {
            var d = 0; var t = tick
            // Scales tick by 10 until it is within 1e-9 of a whole number, up to 8 places; 0.25
            // becomes 2.5, then 25, so d=2.
            while (d < 8 && ((t - Math.round(t)).let { diff -> diff > 1e-9 || diff < -1e-9 })) { t *= 10; d++ }
            d
        }
    }
}
