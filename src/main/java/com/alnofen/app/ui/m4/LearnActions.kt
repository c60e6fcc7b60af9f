package com.alnofen.app.ui.m4

import com.alnofen.app.data.Chapter

/** Callbacks for the Learn screen. */
data class LearnActions(
    val onChapter: (Chapter) -> Unit = {},
    val onSignIn: () -> Unit = {},
)
