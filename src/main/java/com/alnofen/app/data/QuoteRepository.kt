/*
 * Declares a suspending lookup that returns a Quote for a WatchSymbol.
 */
package com.alnofen.app.data

import java.io.IOException

/** Fetches quotes. */
interface QuoteRepository {
    @Throws(IOException::class)
    suspend fun quote(symbol: WatchSymbol): Quote
}
