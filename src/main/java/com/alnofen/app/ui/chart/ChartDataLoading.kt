package com.alnofen.app.ui.chart

import com.alnofen.app.data.ChartData
import com.alnofen.app.data.FrameStore

/** Applies a raw frame via [FrameStore.apply]. */
suspend fun loadChartData(store: FrameStore, raw: String): ChartData? =
    store.apply(raw)
