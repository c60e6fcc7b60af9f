/*
 * Asks the store to remove one watchlist; if the call throws anything, the model's notes value
 * gets a connection message instead.
 */
package com.alnofen.app.ui.home

import com.alnofen.app.data.WatchStore
import com.alnofen.app.data.Watchlist

internal class HomeViewModelDeleteActive(
    private val store: WatchStore,
    private val watchlist: Watchlist,
    private val model: HomeViewModel,
) {
    suspend fun run() {
        try {
            store.remove(watchlist)
        } catch (_: Throwable) {
            model._notes.value = "Couldn't delete the list. Check your connection."
        }
    }
}
