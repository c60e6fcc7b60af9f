/*
 * Exposes the view model's onSnapshot as a (PaperSnapshot) -> Unit, forwarding each snapshot
 * unchanged.
 */
package com.alnofen.app

import com.alnofen.app.data.PaperSnapshot
import com.alnofen.app.ui.trade.TradeViewModel

internal class TradeSnapshotRef(private val viewModel: TradeViewModel) : (PaperSnapshot) -> Unit {
    override fun invoke(snapshot: PaperSnapshot) {
        viewModel.onSnapshot(snapshot)
    }
}
