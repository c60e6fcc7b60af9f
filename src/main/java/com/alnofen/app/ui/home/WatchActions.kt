package com.alnofen.app.ui.home

/** The watchlist callbacks; each defaults to a no-op. */
data class WatchActions(
    val onAdd: () -> Unit = {},
    val onRemove: (String) -> Unit = {},
    val onMove: (from: String, to: String) -> Unit = { _, _ -> },
    val onMoveEnd: () -> Unit = {},
    val onSelect: (String) -> Unit = {},
    val onCreate: (String) -> Unit = {},
    val onRename: (String) -> Unit = {},
    val onDelete: () -> Unit = {},
)
