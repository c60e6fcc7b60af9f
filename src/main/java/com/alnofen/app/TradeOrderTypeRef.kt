/*
 * Wraps a TradeViewModel as a function value that forwards each chosen OrderType to setType.
 */
package com.alnofen.app

import com.alnofen.app.data.OrderType
import com.alnofen.app.ui.trade.TradeViewModel

internal class TradeOrderTypeRef(private val viewModel: TradeViewModel) : (OrderType) -> Unit {
    override fun invoke(type: OrderType) {
        viewModel.setType(type)
    }
}
