package com.alnofen.app.ui.home

import com.alnofen.app.data.Quote

/** A row's market state: loading, ready with a quote, or failed with an optional stale quote. */
sealed interface RowState {
    data object Loading : RowState
    data class Ready(val quote: Quote) : RowState
    /**
     * Failed can carry an earlier quote; stale is null when there is none.
     */
    data class Failed(val stale: Quote?) : RowState
}
