/*
 * States the live alerts flow emits: loading, then a sorted list or failure message.
 */
package com.alnofen.app.data

sealed interface AlertsState {
    data object Loading : AlertsState
    /**
     * Emitted alone, without Loading, when there is no uid or Firebase app.
     */
    data object SignedOut : AlertsState
    data class Ready(val alerts: List<PriceAlert>) : AlertsState
    data class Failed(val message: String) : AlertsState
}
