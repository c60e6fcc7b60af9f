package com.alnofen.app.ui.home

import com.alnofen.app.data.WatchSymbol

/** One watched symbol and its market state. */
data class WatchRow(val symbol: WatchSymbol, val state: RowState)
