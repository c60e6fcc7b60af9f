package com.alnofen.app.ui.m4

import com.alnofen.app.data.GexMarket

/** Everything the OMEGA screen renders. Pure data — the VM produces,
 *  composables consume. */
data class OmegaUiState(
    val market: GexMarket = GexMarket.MNQ,
    val gex: GexState = GexState.Loading,
)
