/*
 * Each integer step given to this function value goes straight to the view model's stepQty.
 */
package com.alnofen.app

import com.alnofen.app.ui.trade.TradeViewModel

internal class TradeStepQtyRef(private val viewModel: TradeViewModel) : (Int) -> Unit {
    override fun invoke(step: Int) {
        viewModel.stepQty(step)
    }
}
