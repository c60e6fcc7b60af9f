package com.alnofen.app.ui.home

import com.alnofen.app.data.LiveFeed
import com.alnofen.app.data.cryptoPair
import com.alnofen.app.data.hubRoot
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Starts the live streams for the watched ids: futures by hub root (only when
 * futures live is on) and crypto by pair. Without any futures root the live
 * flag in the UI state is cleared instead.
 */
internal class StartLiveBlock(
    private val futuresLive: Boolean,
    private val viewModel: HomeViewModel,
    private val feed: LiveFeed,
) {
    /**
     * Suspends until every launched stream finishes, so callers stay blocked while the feeds run.
     */
    suspend operator fun invoke(ids: Set<String>) = coroutineScope {
        val roots = if (futuresLive) {
            // Keyed by root; ids that share a root keep only the last one, as toMap does.
            ids.mapNotNull { s -> hubRoot(s)?.let { it to s } }.toMap()
        } else emptyMap()
        val pairs = ids.mapNotNull { s -> cryptoPair(s)?.let { it to s } }.toMap()
        if (roots.isNotEmpty()) launch { StartLiveFutures(feed, roots, viewModel)() }
        else viewModel._state.update { it.copy(liveConnecting = false) }
        // Crypto pairs start regardless of futuresLive.
        if (pairs.isNotEmpty()) launch { StartLiveCrypto(feed, pairs, viewModel)() }
    }
}
