/*
 * Passes flag and step, in that order, straight to the view model's stepBracket.
 */
package com.alnofen.app

import com.alnofen.app.ui.trade.TradeViewModel

internal class TradeStepBracketRef(private val viewModel: TradeViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(flag: Boolean, step: Int) {
        viewModel.stepBracket(flag, step)
    }
}
