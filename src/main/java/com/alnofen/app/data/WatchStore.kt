package com.alnofen.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** Persistence for watchlists. */
interface WatchStore {
    val lists: Flow<List<Watchlist>?>

    /** Id of the active list. */
    val active: Flow<String?> get() = emptyFlow()

    suspend fun save(l: Watchlist)
    /**
     * By default this does nothing, and [active] emits no value.
     */
    suspend fun setActive(id: String?) {}
    suspend fun remove(l: Watchlist)
}
