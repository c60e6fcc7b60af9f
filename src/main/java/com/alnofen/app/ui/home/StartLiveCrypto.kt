package com.alnofen.app.ui.home

import com.alnofen.app.data.LiveFeed

/** Streams live crypto prices; [pairs] maps feed pair -> watchlist symbol. */
internal class StartLiveCrypto(
    private val feed: LiveFeed,
    private val pairs: Map<String, String>,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        // Only mapped pairs are subscribed, and unmapped callbacks are ignored.
        feed.crypto(pairs.keys) { pair, price -> pairs[pair]?.let { model.onLive(it, price) } }
    }
}
