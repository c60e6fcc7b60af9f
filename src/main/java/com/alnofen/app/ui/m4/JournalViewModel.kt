package com.alnofen.app.ui.m4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alnofen.app.data.JournalRepository
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Thin MVVM holder above [JournalRepository]. Uses flatMapLatest on the
 * current uid, so signing in or out re-queries the trades of the new owner.
 */
class JournalViewModel(
    private val repo: JournalRepository = JournalRepository(),
) : ViewModel() {

    private val uid = MutableStateFlow<String?>(null)

    fun setUser(id: String?) { uid.value = id }

    /** Currently selected month. */
    val month = MutableStateFlow(YearMonth.now())
    /**
     * Negative values move backwards, and December plus 1 rolls into January of the next year.
     */
    fun shiftMonth(by: Long) { month.value = month.value.plusMonths(by) }

    /**
     * The previous user's query is cancelled when uid changes. Collection stays active 5 seconds
     * after the last subscriber leaves, so a brief gap such as rotation reuses it rather than
     * re-querying.
     */
    val state: StateFlow<JournalState> =
        uid.flatMapLatest { userId ->
            if (userId == null) flowOf(JournalState.SignedOut)
            else repo.trades(userId).map { r ->
                r.fold(
                    onSuccess = { JournalState.Ready(it) },
                    onFailure = {
                        JournalState.Failed("Your journal could not load. Check your connection.")
                    },
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), JournalState.Loading)

    /** Saves [t]; [onDone] receives an error message on failure, or null on success. */
    fun add(t: NewTrade, onDone: (String?) -> Unit): Job =
        viewModelScope.launch {
            // Any thrown exception becomes one fixed message, and its details never reach the
            // caller.
            val err = runCatching { repo.add(t.doc()) }.exceptionOrNull()
                ?.let { "That trade could not be saved. Try again." }
            onDone(err)
        }
}
