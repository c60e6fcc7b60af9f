package com.alnofen.app.data

import java.io.IOException

/**
 * Quote layer: symbols from a known source go to [direct]; [Source.OTHER]
 * symbols are fetched through [page] and the returned payload is parsed here.
 */
class PageQuoteRepository(
    private val direct: QuoteRepository,
    private val page: suspend (range: String, symbol: String) -> String?,
) : QuoteRepository {

    /**
     * A null payload and a payload that parsePageQuote turns into null both raise an IOException
     * naming the symbol.
     */
    override suspend fun quote(symbol: WatchSymbol): Quote =
        when (symbol.source) {
            Source.OTHER -> {
                val payload = page("quote", symbol.id)
                payload?.let { parsePageQuote(it) }
                    ?: throw IOException("no quote for ${symbol.id}")
            }
            else -> direct.quote(symbol)
        }
}
