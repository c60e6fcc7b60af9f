/*
 * Wraps the Omega view model's select call as a plain function value taking a market.
 */
package com.alnofen.app

import com.alnofen.app.data.GexMarket
import com.alnofen.app.ui.m4.OmegaViewModel

/** Selects Omega's active market. */
internal class OmegaSelectFunction(
    private val viewModel: OmegaViewModel,
) : (GexMarket) -> Unit {
    override fun invoke(market: GexMarket) {
        viewModel.select(market)
    }
}
