/*
 * Starts the futures feed for the mapped roots, sends each price to the model under its watchlist
 * symbol, and stores connection status in the UI state.
 */
package com.alnofen.app.ui.home

import com.alnofen.app.data.LiveFeed
import kotlinx.coroutines.flow.update

internal class StartLiveFutures(
    private val feed: LiveFeed,
    private val roots: Map<String, String>,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        feed.futures(
            roots.keys,
            { root, price ->
                roots[root]?.let { model.onLive(it, price) } // root -> watchlist symbol
            },
            { connected -> model._state.update { it.copy(live = connected, liveConnecting = false) } },
        )
    }
}
