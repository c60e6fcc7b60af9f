/*
 * States for a list of JournalTrade: signed out, loading, ready with trades that may be flagged as
 * sample, or failed with only a message.
 */
package com.alnofen.app.ui.m4

import androidx.compose.runtime.Immutable
import com.alnofen.app.data.JournalTrade

sealed interface JournalState {
    @Immutable data object SignedOut : JournalState

    @Immutable data object Loading : JournalState

    data class Ready(
        val trades: List<JournalTrade>,
        val sample: Boolean = false,
    ) : JournalState

    @Immutable data class Failed(val message: String) : JournalState
}
