/*
 * Turns the current user id into the learning screen's state: chapters from the repository, marked
 * with that user's completed items when signed in. setUser pushes the id into a flow that drives
 * state.
 */
package com.alnofen.app.ui.m4

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alnofen.app.data.LearnRepository
import com.alnofen.app.data.learnModel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

@OptIn(ExperimentalCoroutinesApi::class)
class LearnViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo = LearnRepository(app)
    private val uid = MutableStateFlow<String?>(null)

    /**
     * transformLatest cancels the previous user's stream on each id change; stateIn starts at
     * Loading and keeps upstream running 5 seconds after the last subscriber leaves.
     */
    val state: StateFlow<LearnState> = uid.transformLatest { u ->
        val chapters = flow { emit(repo.chapters()) }
        if (u == null) {
            emitAll(chapters.map { LearnState.Ready(learnModel(it, emptySet()), signedIn = false) })
        } else {
            // Emits only once chapters and a first completed set both exist, then again on each
            // completed change.
            emitAll(combine(chapters, repo.completed(u)) { c, done ->
                LearnState.Ready(learnModel(c, done), signedIn = true)
            })
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LearnState.Loading)

    fun setUser(id: String?) { uid.value = id }
}
