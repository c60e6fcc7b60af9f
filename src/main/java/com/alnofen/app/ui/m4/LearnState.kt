package com.alnofen.app.ui.m4

import com.alnofen.app.data.LearnModel

/** UI state for the Learn screen. */
sealed interface LearnState {
    /**
     * Carries no model, so neither sample nor real content can show yet.
     */
    data object Loading : LearnState

    /** `sample = true` marks [model] as sample content rather than real data. */
    data class Ready(
        val model: LearnModel,
        val signedIn: Boolean,
        val sample: Boolean = false,
    ) : LearnState
}
