/*
 * Turns the view model's setTab into a (PanelTab) -> Unit that holds only that view model
 * reference.
 */
package com.alnofen.app

import com.alnofen.app.ui.trade.PanelTab
import com.alnofen.app.ui.trade.TradeViewModel

internal class TradeTabRef(private val viewModel: TradeViewModel) : (PanelTab) -> Unit {
    override fun invoke(tab: PanelTab) {
        viewModel.setTab(tab)
    }
}
