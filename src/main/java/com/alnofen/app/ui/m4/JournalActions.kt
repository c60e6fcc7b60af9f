package com.alnofen.app.ui.m4

import androidx.compose.runtime.Immutable

/** Optional interactive callbacks; each defaults to a no-op. */
@Immutable
data class JournalActions(
    val onMonth: (months: Long) -> Unit = {},
    val onAdd: () -> Unit = {},
    val onSignIn: () -> Unit = {},
    val onWeb: () -> Unit = {},
)
