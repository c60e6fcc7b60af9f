/*
 * Refreshes one watchlist row by fetching a quote, overlaying any live price, and writing Ready or
 * Failed into that row of the model's state.
 */
package com.alnofen.app.ui.home

import com.alnofen.app.data.WatchSymbol
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class RefreshSymbolJob(
    private val gate: Semaphore,
    private val model: HomeViewModel,
    private val sym: WatchSymbol,
) {
    suspend operator fun invoke() {
        val next: RowState = try {
            // Only the repository fetch holds a permit, so jobs sharing this semaphore are limited
            // in how many quote requests run at once.
            var quote = gate.withPermit { model.repo.quote(sym) }
            // Overlay the latest live price, if one has arrived for this symbol.
            model.liveLast[sym.id]?.let { quote = quote.copy(last = it, realtime = true) }
            RowState.Ready(quote)
        } catch (c: CancellationException) {
            throw c
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Exception,
        ) {
            RowState.Failed(model.lastGood(sym))
        }
        // update retries on the latest state, so concurrent jobs keep each other's row changes.
        model._state.update { state ->
            state.copy(
                rows = state.rows.map { row ->
                    if (row.symbol.id == sym.id) row.copy(state = next) else row
                },
            )
        }
    }
}
