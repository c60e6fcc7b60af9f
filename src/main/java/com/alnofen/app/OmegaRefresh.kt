package com.alnofen.app

import com.alnofen.app.ui.m4.OmegaViewModel

/** Refreshes the Omega view model. */
suspend fun refreshOmega(model: OmegaViewModel) {
    // Callers need a coroutine, since this function suspends.
    model.refresh()
}
