package com.alnofen.app.ui.m4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alnofen.app.data.GexMarket
import com.alnofen.app.data.GexRepository
import com.alnofen.app.data.GexView
import com.alnofen.app.data.SignInRequired

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Owns the OMEGA screen state and its refresh loop.
 *
 *  Loads the levels ([GexView]) for the selected market every 60s. The
 *  `load` fetch function is injectable.
 */
class OmegaViewModel(
    private val load: suspend (GexMarket) -> GexView = GexRepository()::levels,
) : ViewModel() {

    private val _state = MutableStateFlow(OmegaUiState())
    val state: StateFlow<OmegaUiState> = _state.asStateFlow()

    private var job: Job? = null

    /** Start the periodic refresh. Idempotent — a second call while already
     *  running is a no-op. */
    fun start() {
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            while (isActive) {
                // The first fetch runs immediately; the wait follows each pass.
                refresh()
                delay(REFRESH_MS)
            }
        }
    }

    /** Cancel the refresh loop. */
    fun stop() {
        job?.cancel()
        job = null
    }

    /** Switch the market. Resets to Loading and restarts the loop; a result
     *  still in flight for the old market is dropped in [refresh]. */
    fun select(m: GexMarket) {
        if (m == _state.value.market) return
        // Set before restarting so the new loop's first pass reads the new market and the old
        // market's window is never offered as last-good.
        _state.value = OmegaUiState(market = m, gex = GexState.Loading)
        stop()
        start()
    }

    /** One refresh pass. */
    suspend fun refresh() {
        // Captured before the suspending load so the result can be compared with the market still
        // selected when it returns.
        val requested = _state.value.market
        val gexState = try {
            GexState.Ready(load(requested))
        } catch (e: SignInRequired) {
            GexState.SignedOut
        } catch (e: CancellationException) {
            // Rethrown so cancellation from stop() or select() ends the pass; otherwise the
            // catch-all below would turn it into a Failed state written after the loop was
            // cancelled.
            throw e
        } catch (e: Exception) {
            // Transient: keep painting the last-good window, surface the error.
            GexState.Failed("Levels could not load. Check your connection.", last = lastView())
        }
        // Drop a stale result if the market changed mid-flight.
        if (_state.value.market == requested) {
            _state.value = _state.value.copy(gex = gexState)
        }
    }

    /** The most recent window the UI could still be painting, for Failed/stale. */
    private fun lastView(): GexView? = when (val g = _state.value.gex) {
        is GexState.Ready -> g.view
        is GexState.Failed -> g.last
        else -> null
    }

    private companion object {
        /** Refresh cadence in ms. */
        const val REFRESH_MS = 60_000L
    }
}
