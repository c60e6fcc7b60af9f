package com.alnofen.app.ui.home

import com.alnofen.app.data.WatchStore
import com.alnofen.app.data.Watchlist
import java.util.concurrent.CancellationException

internal class SaveWatchlist(
    private val store: WatchStore,
    private val watchlist: Watchlist,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        try {
            store.save(watchlist)
        } catch (c: CancellationException) {
            throw c
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Exception,
        ) {
            // A failed save doesn't crash; it is surfaced to the user as a note.
            model._notes.value = "Couldn't save the list. Check your connection."
        }
    }
}
