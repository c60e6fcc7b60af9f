package com.alnofen.app.ui.home

import com.alnofen.app.data.Watchlist

/**
 * Snapshot of the home screen's state.
 */
data class HomeUiState(
    val rows: List<WatchRow>,
    val sample: Boolean = false,
    /** The user's watchlists. */
    val lists: List<Watchlist> = emptyList(),
    /** Id of the active watchlist; empty when none is set. */
    val activeId: String = "",
    /** Symbol ids of the active list; defaults to the ids of [rows]. */
    val items: List<String> = rows.map { it.symbol.id },
    /** Whether the saved watchlists have been loaded. */
    val loaded: Boolean = false,
    /** Whether an account is signed in. */
    val signedIn: Boolean = false,
    val live: Boolean = false,
    /** Whether a list edit is being loaded or saved. */
    val busy: Boolean = false,
    /** Whether the rows changed since the last poll. */
    val dirty: Boolean = false,
    /** Whether the futures live stream is connecting. */
    val liveConnecting: Boolean = false,
) {
    /** True when any ready row is carrying a delayed (non-realtime) quote. */
    val anyDelayed: Boolean
        get() = rows.any {
            // Copied to a local val so the is-check below smart-casts it to RowState.Ready.
            val state = it.state
            // Comparing with false means neither a null quote nor a realtime one counts as
            // delayed.
            state is RowState.Ready && state.quote?.realtime == false
        }

    /** The watchlist matching [activeId], if any. */
    val active: Watchlist? get() = lists.firstOrNull { it.id == activeId }

    /** The row for [id], or null if no row shows it. */
    fun row(id: String): WatchRow? = rows.firstOrNull { it.symbol.id == id }
}
