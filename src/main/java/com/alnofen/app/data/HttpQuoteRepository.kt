package com.alnofen.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Real feed, per source:
 *  - FUTURES / FX / INDEX → site bars (authed for futures), daily + 15m intraday
 *  - CRYPTO               → direct Binance klines
 *  - OTHER                → IOException (no quote source)
 */
class HttpQuoteRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val siteBase: String = "https://quotes-site.example",
    private val cryptoBase: String = "https://data-api.binance.vision/api/v3",
    private val token: suspend () -> String? = { null },
) : QuoteRepository {

    override suspend fun quote(symbol: WatchSymbol): Quote = coroutineScope {
        when (symbol.source) {
            Source.FUTURES, Source.FX, Source.INDEX -> {
                // Only futures send a bearer token; a failing token lookup means no auth.
                val bearer = if (symbol.source == Source.FUTURES) runCatching { token() }.getOrNull() else null
                val base = "$siteBase/api/chart/bars/${symbol.chartTicker}"
                // Both fetches start before either is awaited; if one throws, coroutineScope
                // cancels the other and rethrows.
                val dailyDef = async { get("$base?tf=D", bearer) }
                val intradayDef = async { parseSiteBars(get("$base?tf=15", bearer)) }
                val dailyBody = dailyDef.await()
                val (sessionBars, realtime) = parseSiteBars(dailyBody)
                // If the newest daily page has fewer than two bars, fetch the previous
                // page and prepend its bars so there is a prior day to compare with.
                val page = pageOf(dailyBody)
                // A missing page field or page zero means no earlier page exists, so fewer than
                // two bars are kept as is.
                val daily = if (sessionBars.size >= 2 || page == null || page <= 0) {
                    sessionBars
                } else {
                    // Runs only when page is above zero, so page - 1 never goes below zero; older
                    // bars come first in time.
                    val older = parseSiteBars(get("$base?tf=D&page=${page - 1}", bearer)).first
                    older + sessionBars   // chronological
                }
                // Awaited last so the intraday fetch overlaps the daily parse and any extra page
                // fetch.
                val (intraday, _) = intradayDef.await()
                // Only futures depend on the realtime flag; other sources always count as live.
                val isFutures = symbol.source == Source.FUTURES
                quoteFrom(daily, intraday, realtime || !isFutures)
                    ?: throw IOException("no bars for ${symbol.ticker}")
            }
            Source.CRYPTO -> {
                val pair = symbol.chartTicker
                // A limit of 2 gives the current day plus the prior day.
                val dailyDef = async { parseKlines(get("$cryptoBase/klines?symbol=$pair&interval=1d&limit=2")) }
                // 32 bars of 15 minutes cover 8 hours.
                val intradayDef = async { parseKlines(get("$cryptoBase/klines?symbol=$pair&interval=15m&limit=32")) }
                quoteFrom(dailyDef.await(), intradayDef.await(), realtime = true)
                    ?: throw IOException("no bars for $pair")
            }
            Source.OTHER -> throw IOException("no quote source for ${symbol.id}")
        }
    }

    // Page number from a "page": N field in the bars body, or null if absent.
    private fun pageOf(body: String): Int? =
        Regex("\"page\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.toInt()

    // GET on the IO dispatcher expecting JSON; sends a bearer token when given.
    private suspend fun get(url: String, bearer: String? = null): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .header("accept", "application/json")
            .apply { bearer?.let { header("authorization", "Bearer $it") } }
            .build()
        // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response even
        // when throwing.
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // A null body is treated as a failure, never as an empty string.
            return@withContext r.body?.string() ?: throw IOException("empty body")
        }
    }
}
