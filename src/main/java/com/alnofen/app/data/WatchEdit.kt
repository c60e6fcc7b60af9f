package com.alnofen.app.data

/**
 * The rules for editing a list: a full list answers no instead of dropping the symbol.
 */
object WatchEdit {
    sealed interface Result {
        data class Ok(val list: Watchlist) : Result
        data class No(val why: String) : Result
    }

    /** Strips control characters, trims, and keeps at most 60 characters. */
    fun cleanName(s: String): String =
        s.replace(Regex("[\\u0000-\\u001f]"), "").trim().take(NAME_MAX)

    /** Whether [rawId] may join [l], and why not. */
    fun add(l: Watchlist, rawId: String): Result {
        val id = canonicalId(rawId)
        // The duplicate check runs first, so a symbol already present gets that answer even when
        // the list is full.
        if (l.items.contains(id)) return Result.No("${symbolOf(id).chartTicker} is already in this list.")
        // Two caps: 200 symbols, and 260 rows including section dividers.
        if (l.symbols.size >= MAX_SYMBOLS) return Result.No("A list holds up to 200 symbols.")
        if (l.items.size >= MAX_ITEMS) return Result.No("This list is full.")

        val items = l.items.toMutableList()
        val at = insertAt(items, id)
        items.add(at, id)
        return Result.Ok(l.copy(items = items))
    }

    /**
     * Drops every copy of [id]; an absent id changes nothing.
     */
    fun remove(l: Watchlist, id: String): Watchlist =
        l.copy(items = l.items.filter { it != id })

    /** Moves [id] to the position of [over]. */
    fun move(l: Watchlist, id: String, over: String): Watchlist {
        if (id == over) return l
        val items = l.items.toMutableList()
        val from = items.indexOf(id)
        // Both indexes are read before removal, so [id] lands where [over] was: moving a over c in
        // [a, b, c] gives [b, c, a].
        val to = items.indexOf(over)
        if (from < 0 || to < 0) return l
        items.removeAt(from)
        items.add(to, id)
        return l.copy(items = items)
    }

    fun rename(l: Watchlist, name: String): Watchlist {
        val clean = cleanName(name)
        // A name that cleans to empty keeps the current one.
        return l.copy(name = clean.ifEmpty { l.name })
    }
}
