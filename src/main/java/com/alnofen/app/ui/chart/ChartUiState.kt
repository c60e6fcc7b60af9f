package com.alnofen.app.ui.chart

import com.alnofen.app.data.Timeframe
import com.alnofen.app.data.canonicalId
import com.alnofen.app.data.displayTicker
import com.alnofen.app.data.isFuturesId

/** Everything the chart screen renders. */
data class ChartUiState(
    val ready: Boolean = false,
    val symbolId: String = "",
    val tf: Timeframe? = null,
    val last: Double? = null,
    val change: Double? = null,
    /** Symbol id the `change` percent belongs to; compared by canonicalId in [changePct]. */
    val changeFor: String = "",
    val qty: Double = 1.0,
    val paperOn: Boolean = false,
    val position: String? = null,
    val fullscreen: Boolean = false,
    val sample: Boolean = false,
    val classic: Boolean = true,
    val priceStyle: PriceStyle = PriceStyle.CANDLES,
    val tool: DrawTool? = null,
    val pageUid: String = ""
) {
    /** `change`, only when it belongs to the active symbol. */
    val changePct: Double?
        get() = change?.takeIf { symbolId.isNotEmpty() && canonicalId(changeFor) == canonicalId(symbolId) }

    /**
     * An empty symbol gives an empty ticker without calling displayTicker.
     */
    val ticker: String get() = if (symbolId.isEmpty()) "" else displayTicker(symbolId)

    /** Futures (and no symbol yet) step in whole quantities; everything else in hundredths. */
    val futures: Boolean get() = symbolId.isEmpty() || isFuturesId(symbolId)
    val qtyStep: Double get() = if (futures) 1.0 else 0.01
    /**
     * Futures quantity is truncated, so 2.9 shows as "2". Other quantities round to two places and
     * drop trailing zeros: 1.50 shows as "1.5", and toPlainString keeps 100.00 as "100" rather
     * than "1E+2".
     */
    val qtyText: String get() = if (futures) qty.toLong().toString() else java.math
        .BigDecimal(qty).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
