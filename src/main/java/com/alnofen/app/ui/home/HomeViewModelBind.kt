package com.alnofen.app.ui.home

import com.alnofen.app.data.DEFAULT_ITEMS
import com.alnofen.app.data.WatchStore
import com.alnofen.app.data.Watchlist
import com.alnofen.app.data.newListId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class HomeViewModelBind(
    private val store: WatchStore,
    private val model: HomeViewModel,
) {
    /**
     * Never returns while the lists flow stays open; the active-id collector is launched first so
     * both run together.
     */
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        // Follow the active list id kept in the store.
        scope.launch {
            store.active.collect { id ->
                model.pendingRemote = id
                model.onRemoteActive(id)
            }
        }
        // Every list, kept in sync, and seeded with a default list when there is none.
        store.lists.collect { lists ->
            if (lists == null) return@collect              // not loaded yet
            if (lists.isEmpty()) {
                // The flag stops a second default list while a save is pending; it is cleared on
                // failure so a later empty emission retries.
                if (!model.seeding) {
                    model.seeding = true
                    try {
                        store.save(Watchlist(newListId(), "Watchlist", DEFAULT_ITEMS))
                    } catch (_: Throwable) {
                        model.seeding = false
                    }
                }
                return@collect
            }
            // A list is here, so emptying the store again seeds a new default list.
            model.seeding = false
            // Case-insensitive, so "apple" sorts before "Banana".
            val ordered = lists.sortedBy { it.name.lowercase() }
            model._state.update { s ->
                // Prefer the stored active id only before the first load, and only
                // if that list exists; otherwise keep the current one.
                val preferred = model.pendingRemote?.takeIf { id ->
                    ordered.any { it.id == id } && !s.loaded
                } ?: s.activeId
                // ordered is never empty here, so first() cannot throw.
                val active = ordered.find { it.id == preferred } ?: ordered.first()
                with(model) { s.copy(lists = ordered, activeId = active.id, loaded = true).withItems(active.items) }
            }
            model.refreshSoon()
        }
    }
}
