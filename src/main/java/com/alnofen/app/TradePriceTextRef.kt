/*
 * Adapts a TradeViewModel into a (String) -> Unit that passes price text to setPriceText.
 */
package com.alnofen.app

import com.alnofen.app.ui.trade.TradeViewModel

internal class TradePriceTextRef(private val viewModel: TradeViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.setPriceText(text)
    }
}
