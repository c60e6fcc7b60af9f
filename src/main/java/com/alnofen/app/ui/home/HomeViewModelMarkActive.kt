/*
 * Records one id as the store's active list, swallowing any error the store call throws.
 */
package com.alnofen.app.ui.home

import com.alnofen.app.data.WatchStore

internal class HomeViewModelMarkActive(private val store: WatchStore, private val id: String) {
    suspend fun run() {
        // Best effort: failures are ignored.
        try {
            store.setActive(id)
        } catch (_: Throwable) {
        }
    }
}
