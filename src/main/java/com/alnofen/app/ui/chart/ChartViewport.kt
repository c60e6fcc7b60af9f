package com.alnofen.app.ui.chart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alnofen.app.data.ChartData

/** The chart's viewport (scroll/zoom).
 *
 *  right is in index coordinates, spacing in px per bar; left is DERIVED and is not real state. */
class ChartViewport {

    /** End of the viewport, in index coordinates. */
    var right by mutableDoubleStateOf(0.0)

    /** Bar width in px. 0 = not computed yet; onData sets it. */
    var spacing by mutableFloatStateOf(0f)

    /** Crosshair position; -1 = none. crossX is reset when the symbol or timeframe changes. */
    var crossX by mutableFloatStateOf(-1f)
    var crossY by mutableFloatStateOf(-1f)

    /** Tick counter. */
    var tick by mutableIntStateOf(0)

    /** Pending pairs; emptied when the symbol or timeframe changes. */
    val pending: SnapshotStateList<Pair<Double, Double>> = mutableStateListOf()

    /** Bounds of spacing, in px. */
    var minSpacing = 2f
    var maxSpacing = 60f

    /** Width of the drawing area, in px. */
    var plotW = 0f

    /** Last ChartData seen: to recognise a symbol/tf change (rescope). */
    internal var lastData: ChartData? = null

    /** Current bar count; `live()` needs it (`right = n-1+RIGHT_MARGIN`). */
    private var barCount = 0

    /** Start of the viewport, derived from right, plotW and spacing. */
    val left: Double
        get() = if (spacing > 0f) right - plotW / spacing else right

    fun onData(d: ChartData, defaultSpacing: Float) {
        val prev = lastData
        barCount = d.n
        if (prev == null || prev.sym != d.sym || prev.tf != d.tf || spacing <= 0f) {
            // rescope (or first data): reset. The live bar ends at lastIdx=n-1.
            if (spacing <= 0f) spacing = defaultSpacing
            right = (d.n - 1).toDouble() + RIGHT_MARGIN
            // On the first data there is no crosshair or pending state to clear.
            if (prev != null) { crossX = -1f; pending.clear() }
        } else if (d.n != prev.n && d.n > 0 && prev.n > 0) {
            // Measured against the previous count, before right is shifted.
            val atLive = right >= prev.n - 1
            // Older bars were prepended: shift right by the old first bar's new index. With 50
            // bars prepended, right grows by 50 and the same bars stay on screen.
            if (d.bars.t[0] < prev.bars.t[0]) {                  // scroll-back: prepend
                right += d.bars.indexOf(prev.bars.t[0])
            } else if (atLive) {                                  // tail: anchor the end
                right += (d.n - prev.n).toDouble()
            } // otherwise leave it alone
        } // else: update the live candle without anchoring → pan/zoom persist
        lastData = d
        clamp()
    }

    /** Back to live: right = last bar + RIGHT_MARGIN. */
    fun live() {
        right = (barCount - 1).toDouble() + RIGHT_MARGIN
        clamp()
    }

    /** Horizontal drag: dx>0 drags right → scrolls left. True if the viewport changes. */
    fun pan(dx: Float): Boolean {
        if (spacing <= 0f) return false
        val before = right
        right -= dx / spacing
        clamp()
        // Compared after clamping, so a pan that is stopped at a bound returns false.
        return right != before
    }

    /** Zoom around the index under the focal point. */
    fun zoom(factor: Float, x: Float) {
        if (spacing <= 0f || factor == 1f) return
        // Zoom keeps the index under x fixed. With plotW=1000, x=600, spacing=10 and right=100,
        // the index is 60. Factor 2 gives spacing 20 and right 80.
        val idxAtCur = right - (plotW - x) / spacing         // index under the focal point
        spacing = (spacing * factor).coerceIn(minSpacing, maxSpacing)
        right = idxAtCur + (plotW - x) / spacing             // recompute right
        clamp()
    }

    /** Clamps right to the range [min(maxR, RIGHT_MARGIN), n-1+wbars/2]. */
    private fun clamp() {
        // No clamp until both spacing and plotW are known.
        if (spacing <= 0f || plotW <= 0f) return
        val wbars = plotW / spacing
        // Allows up to half a screen of empty space past the last bar.
        val maxR = (barCount - 1) + wbars * 0.5
        // minR is capped at maxR so the coerceIn bounds never invert.
        val minR = minOf(maxR, RIGHT_MARGIN)
        right = right.coerceIn(minR, maxOf(minR, maxR))
    }

    companion object {
        /** Empty space (in bars) to the right of the last bar. */
        const val RIGHT_MARGIN = 4.0
    }
}
