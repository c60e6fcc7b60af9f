package com.alnofen.app.ui.chart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alnofen.app.data.ChartData

/** Il viewport del grafico (scroll/zoom).
 *
 *  right è in coordinate indice, spacing in px/bar; left è DERIVATO e non è vero stato. */
class ChartViewport {

    /** end del viewport, in coordinate indice. */
    var right by mutableDoubleStateOf(0.0)

    /** larghezza barra in px. 0 = non ancora calcolato; viene impostato da onData. */
    var spacing by mutableFloatStateOf(0f)

    /** Posizione del crosshair; -1 = nessuno. crossX si azzera al cambio simbolo/timeframe. */
    var crossX by mutableFloatStateOf(-1f)
    var crossY by mutableFloatStateOf(-1f)

    /** Contatore dei tick. */
    var tick by mutableIntStateOf(0)

    /** Coppie in attesa; svuotate al cambio simbolo/timeframe. */
    val pending: SnapshotStateList<Pair<Double, Double>> = mutableStateListOf()

    /** Estremi di spacing, in px. */
    var minSpacing = 2f
    var maxSpacing = 60f

    /** Larghezza dell'area di disegno, in px. */
    var plotW = 0f

    /** Ultimo ChartData visto: per riconoscere cambio simbolo/tf (rescope). */
    internal var lastData: ChartData? = null

    /** Conteggio barre corrente; serve a `live()` (`right = n-1+RIGHT_MARGIN`). */
    private var barCount = 0

    /** Inizio del viewport, derivato da right, plotW e spacing. */
    val left: Double
        get() = if (spacing > 0f) right - plotW / spacing else right

    fun onData(d: ChartData, defaultSpacing: Float) {
        val prev = lastData
        barCount = d.n
        if (prev == null || prev.sym != d.sym || prev.tf != d.tf || spacing <= 0f) {
            // rescope (o primo dato): reset. La barra live finisce a lastIdx=n-1.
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
            } else if (atLive) {                                  // tail: ancora la fine
                right += (d.n - prev.n).toDouble()
            } // altrimenti non tocco
        } // else: aggiorno la candela live senza ancorare → pan/zoom persistono
        lastData = d
        clamp()
    }

    /** Torna al live: right = ultima barra + RIGHT_MARGIN. */
    fun live() {
        right = (barCount - 1).toDouble() + RIGHT_MARGIN
        clamp()
    }

    /** Drag orizzontale: dx>0 trascina a destra → scorre a sinistra. True se il viewport cambia. */
    fun pan(dx: Float): Boolean {
        if (spacing <= 0f) return false
        val before = right
        right -= dx / spacing
        clamp()
        // Compared after clamping, so a pan that is stopped at a bound returns false.
        return right != before
    }

    /** Zoom attorno all'indice sotto al fulcro. */
    fun zoom(factor: Float, x: Float) {
        if (spacing <= 0f || factor == 1f) return
        // Zoom keeps the index under x fixed. With plotW=1000, x=600, spacing=10 and right=100,
        // the index is 60. Factor 2 gives spacing 20 and right 80.
        val idxAtCur = right - (plotW - x) / spacing         // indice sotto al fulcro
        spacing = (spacing * factor).coerceIn(minSpacing, maxSpacing)
        right = idxAtCur + (plotW - x) / spacing             // backcomputa right
        clamp()
    }

    /** Limita right nel range [min(maxR, RIGHT_MARGIN), n-1+wbars/2]. */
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
        /** Spazi vuoti (in barre) a destra dell'ultima barra. */
        const val RIGHT_MARGIN = 4.0
    }
}
