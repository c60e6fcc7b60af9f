/*
 * Exposes one user's price alerts as a StateFlow and runs edits to those alerts in the view
 * model's scope. Changing the user id switches the repository stream to that user. Edits and test
 * sends report their outcome through callbacks, not through the state.
 */
package com.alnofen.app.ui.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alnofen.app.data.AlertsRepository
import com.alnofen.app.data.AlertsState
import com.alnofen.app.data.PriceAlert
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the active user's alerts. The user id is set via [setUser].
 */
class AlertsViewModel(private val repo: AlertsRepository = AlertsRepository()) : ViewModel() {

    /**
     * Starts as null, so the repository is first queried with a null id until setUser runs.
     */
    private val uid = MutableStateFlow<String?>(null)

    /**
     * flatMapLatest cancels the previous user's stream when the id changes, and WhileSubscribed
     * keeps the upstream alive for five seconds after the last collector leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: StateFlow<AlertsState> = uid.flatMapLatest { userId ->
        repo.alerts(userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AlertsState.Loading)

    /**
     * Setting an equal id again does not restart the query, because StateFlow ignores equal
     * values.
     */
    fun setUser(id: String?) { uid.value = id }

    /** Pause/resume. Errors are reported via [onError]. */
    fun toggle(alert: PriceAlert, on: Boolean, onError: (message: String) -> Unit): Job =
        viewModelScope.launch {
            // No callback runs on success. onError runs only if setActive throws.
            runCatching { repo.setActive(alert.id, on) }
                .onFailure { onError("That alert could not be changed. Try again.") }
        }

    /**
     * The returned Job lets callers await or cancel the deletion.
     */
    fun delete(alert: PriceAlert, onError: (message: String) -> Unit): Job =
        viewModelScope.launch {
            runCatching { repo.delete(alert.id) }
                .onFailure { onError("That alert could not be deleted. Try again.") }
        }

    /** Sends a test alert and reports the outcome via [onDone]. */
    fun test(onDone: (message: String) -> Unit): Job = viewModelScope.launch {
        // onDone is called exactly once, with the success message or the failure message.
        onDone(
            runCatching { repo.sendTest() }
                .fold(
                    { "Test sent. It should arrive in a few seconds." },
                    { "The test could not be sent. Try again." },
                ),
        )
    }
}
