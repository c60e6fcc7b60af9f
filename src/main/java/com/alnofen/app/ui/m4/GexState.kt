/*
 * States for showing a GexView: signed out, loading, ready (optionally flagged as sample) or
 * failed.
 */
package com.alnofen.app.ui.m4

import androidx.compose.runtime.Immutable
import com.alnofen.app.data.GexView

sealed interface GexState {
    @Immutable data object SignedOut : GexState

    @Immutable data object Loading : GexState

    data class Ready(
        val view: GexView,
        val sample: Boolean = false,
    ) : GexState

    /**
     * Unlike JournalState.Failed, this keeps a GexView in last beside the message, and last may be
     * null.
     */
    data class Failed(
        val message: String,
        val last: GexView?,
    ) : GexState
}
