package com.alnofen.app.ui.chart

import com.alnofen.app.data.Timeframe

/** Callbacks from the chart UI up to its host. Every action is a no-op by
 *  default so callers that don't need them can construct `ChartActions()`. */
data class ChartActions(
    val onSymbol: () -> Unit = {},
    val onTf: (Timeframe) -> Unit = {},
    val onIndicators: () -> Unit = {},
    val onDrawings: () -> Unit = {},
    val onAlerts: () -> Unit = {},
    val onSell: () -> Unit = {},
    val onBuy: () -> Unit = {},
    val onDec: () -> Unit = {},
    val onInc: () -> Unit = {},
    val onPaperOn: () -> Unit = {},
    val onExitFullscreen: () -> Unit = {},
    val onPickSymbol: (String) -> Unit = {},
    val onTrade: () -> Unit = {},
)
