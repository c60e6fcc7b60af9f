package com.alnofen.app.ui.m4

import com.alnofen.app.data.GexMarket

/** Event callbacks for the OMEGA screen. Every callback defaults to a no-op
 *  so the screen renders standalone. */
data class OmegaActions(
    val onMarket: (GexMarket) -> Unit = {},
    val onSignIn: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onChart: () -> Unit = {},
)
