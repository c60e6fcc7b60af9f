package com.alnofen.app.ui.trade

import com.alnofen.app.data.OrderType

/** Grouped callbacks handed to the trading panels. */
internal data class TradeActions(
    val onType: (OrderType) -> Unit = {},
    val onPrice: (String) -> Unit = {},
    val onPriceStep: (Int) -> Unit = {},
    val onQty: (Int) -> Unit = {},
    val onBracket: (isSl: Boolean, deltaTicks: Int) -> Unit = { _, _ -> },
    val onBuy: () -> Unit = {},
    val onSell: () -> Unit = {},
    val onFlatten: () -> Unit = {},
    val onPaperOn: () -> Unit = {},
    val onClose: (String) -> Unit = {},
    val onCancel: (Long) -> Unit = {},
    val onSymbol: () -> Unit = {},
    val onTab: (PanelTab) -> Unit = {},
    val onScalpBuy: () -> Unit = {},
    val onScalpSell: () -> Unit = {},
    val onDom: (side: String, price: Double) -> Unit = { _, _ -> },
)
