/*
 * Suspends until the Omega view model's refresh call returns.
 */
package com.alnofen.app

import com.alnofen.app.ui.m4.OmegaViewModel

/** Refreshes Omega data. */
internal suspend fun refreshOmega(omegaVm: OmegaViewModel) {
    omegaVm.refresh()
}
