package com.alnofen.app.data

/**
 * A named quote list. [items] holds its rows in order; section rows are dividers.
 */
data class Watchlist(
    val id: String,
    val name: String,
    val items: List<String>,
    /** Groups folded in this list. */
    val collapsed: List<String> = emptyList(),
    val view: Map<String, Any?> = emptyMap(),
    val shared: Boolean = false,
    val updatedAt: Long = 0L,
) {
    /** Items that are not section rows. */
    val symbols: List<String> get() = items.filterNot(::isSection)
}
