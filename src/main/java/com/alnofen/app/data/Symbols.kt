package com.alnofen.app.data

import java.math.BigDecimal
import java.util.Locale

/**
 * Stored lowercase because every caller lowercases the prefix before checking membership.
 */
val CRYPTO_VENUES = setOf(
    "binance", "coinbase", "hyperliquid", "bybit", "okx", "bitget", "kraken", "vest",
)

/** The built-in market catalog (TV canonical IDs). */
val CATALOG: List<Cat> = listOf(
    Cat("futures:NQ1!","Nasdaq-100 E-mini","CME",0.25),
    Cat("futures:MNQ1!","Micro Nasdaq-100 E-mini","CME",0.25),
    Cat("futures:ES1!","S&P 500 E-mini","CME",0.25),
    Cat("futures:MES1!","Micro S&P 500 E-mini","CME",0.25),
    Cat("futures:YM1!","Dow Jones E-mini","CBOT",1.0),
    Cat("futures:MYM1!","Micro Dow Jones E-mini","CBOT",1.0),
    Cat("futures:RTY1!","Russell 2000 E-mini","CME",0.1),
    Cat("futures:M2K1!","Micro Russell 2000 E-mini","CME",0.1),
    Cat("futures:GC1!","Gold","COMEX",0.1),
    Cat("futures:MGC1!","Micro Gold","COMEX",0.1),
    Cat("futures:SI1!","Silver","COMEX",0.005),
    Cat("futures:SIL1!","Micro Silver","COMEX",0.005),
    Cat("futures:HG1!","Copper","COMEX",0.0005),
    Cat("futures:MHG1!","Micro Copper","COMEX",0.0005),
    Cat("futures:CL1!","Crude Oil WTI","NYMEX",0.01),
    Cat("futures:MCL1!","Micro WTI Crude Oil","NYMEX",0.01),
    Cat("futures:NG1!","Natural Gas","NYMEX",0.001),
    Cat("futures:ZN1!","10-Year T-Note","CBOT",0.015625),
    Cat("futures:ZB1!","U.S. Treasury Bond","CBOT",0.03125),
    Cat("futures:6E1!","Euro FX","CME",0.00005),
    Cat("fx:EURUSD","Euro / U.S. Dollar","Forex",0.00001),
    Cat("fx:GBPUSD","British Pound / U.S. Dollar","Forex",0.00001),
    Cat("fx:USDJPY","U.S. Dollar / Japanese Yen","Forex",0.001),
    Cat("fx:AUDUSD","Australian Dollar / U.S. Dollar","Forex",0.00001),
    Cat("fx:USDCAD","U.S. Dollar / Canadian Dollar","Forex",0.00001),
    Cat("fx:USDCHF","U.S. Dollar / Swiss Franc","Forex",0.00001),
    Cat("fx:NZDUSD","New Zealand Dollar / U.S. Dollar","Forex",0.00001),
    Cat("fx:EURGBP","Euro / British Pound","Forex",0.00001),
    Cat("fx:EURJPY","Euro / Japanese Yen","Forex",0.001),
    Cat("fx:GBPJPY","British Pound / Japanese Yen","Forex",0.001),
    Cat("fx:EURCHF","Euro / Swiss Franc","Forex",0.00001),
    Cat("fx:EURAUD","Euro / Australian Dollar","Forex",0.00001),
    Cat("fx:EURCAD","Euro / Canadian Dollar","Forex",0.00001),
    Cat("fx:AUDJPY","Australian Dollar / Japanese Yen","Forex",0.001),
    Cat("fx:CADJPY","Canadian Dollar / Japanese Yen","Forex",0.001),
    Cat("fx:CHFJPY","Swiss Franc / Japanese Yen","Forex",0.001),
    Cat("fx:GBPCHF","British Pound / Swiss Franc","Forex",0.00001),
    Cat("fx:AUDNZD","Australian Dollar / New Zealand Dollar","Forex",0.00001),
    Cat("idx:SPX","S&P 500 Index","Index",0.01),
    Cat("idx:NDX","Nasdaq-100 Index","Index",0.01),
    Cat("idx:VIX","CBOE Volatility Index","Index",0.01),
    Cat("idx:RUT","Russell 2000 Index","Index",0.01),
    Cat("idx:QQQ","Invesco QQQ","NASDAQ",0.01),
    Cat("idx:SPY","SPDR S&P 500 ETF","NYSE",0.01),
    Cat("idx:IWM","iShares Russell 2000 ETF","NYSE",0.01),
    Cat("idx:DIA","SPDR Dow Jones ETF","NYSE",0.01),
    Cat("binance:BTCUSDT","Bitcoin","Crypto",0.01),
    Cat("binance:ETHUSDT","Ethereum","Crypto",0.01),
    Cat("binance:SOLUSDT","Solana","Crypto",0.01),
    Cat("binance:XRPUSDT","XRP","Crypto",0.0001),
    Cat("binance:BNBUSDT","BNB","Crypto",0.01),
    Cat("binance:DOGEUSDT","Dogecoin","Crypto",0.00001),
    Cat("binance:ADAUSDT","Cardano","Crypto",0.0001),
    Cat("binance:AVAXUSDT","Avalanche","Crypto",0.01),
    Cat("binance:LINKUSDT","Chainlink","Crypto",0.001),
    Cat("binance:LTCUSDT","Litecoin","Crypto",0.01),
)

/**
 * Every id lookup in this file goes through this map, so a catalog id only resolves if it is
 * spelled exactly as in CATALOG.
 */
private val BY_ID = CATALOG.associateBy { it.id }

/** Display kind of an id: futures→Futures, fx→Forex, stocks→Stock,
 *  idx indices→Index (other idx entries→Stock), known crypto venues→Crypto, else Market. */
fun kindOf(id: String): String = when (id.substringBefore(':', "").lowercase(Locale.US)) {
    "futures" -> "Futures"; "fx" -> "Forex"; "stocks" -> "Stock"
    "idx" -> if (id.substringAfter(':') in setOf("SPX","NDX","VIX","RUT")) "Index" else "Stock"
    else -> if (id.substringBefore(':', "").lowercase(Locale.US) in CRYPTO_VENUES) "Crypto" else "Market"
}

/** An item is a section header when it carries the ### prefix. */
const val SECTION = "###"
fun isSection(item: String): Boolean = item.startsWith(SECTION)

/** Number of decimals in a tick size, ignoring trailing zeros. */
private fun decimalsOf(tick: Double): Int {
    // Parsing tick.toString() avoids the long binary expansion of BigDecimal(double). For example,
    // 0.00005 prints as "5.0E-5" and becomes "0.00005", giving 5.
    val s = BigDecimal(tick.toString()).stripTrailingZeros().toPlainString()
    // A whole tick has no '.' after stripping: 1.0 becomes "1", giving 0 decimals.
    return if (s.contains('.')) s.length - s.indexOf('.') - 1 else 0
}

/** Build a renderable symbol from a TV id. Catalog ids get curated names /
 *  tick-derived precision; everything else falls back to an exchange derived
 *  from the prefix, the raw ticker as name and a precision of 2. */
fun symbolOf(rawId: String): WatchSymbol {
    // Canonicalize first, so bare tickers like "NQ" reach their catalog entry.
    val id = canonicalId(rawId)
    val cat = BY_ID[id]
    val pre = id.substringBefore(':', "")
    val tk0 = id.substringAfter(':')
    val src = when (pre) {
        "futures" -> Source.FUTURES; "fx" -> Source.FX; "idx" -> Source.INDEX
        "binance" -> if (tk0.endsWith("USDT")) Source.CRYPTO else Source.OTHER
        else -> Source.OTHER
    }
    // Order matters. A stocks id like "stocks:NYSE:X" keeps its second colon, so the stocks check
    // runs before the suffix rules.
    val tk = when {
        pre == "stocks" -> tk0.substringAfter(':')
        tk0.endsWith("1!") || tk0.endsWith("2!") -> tk0.dropLast(2)
        // "BTCUSDT" becomes "BTC". The length check stops a bare "USDT" from becoming an empty
        // ticker.
        pre == "binance" && tk0.endsWith("USDT") && tk0.length > 4 -> tk0.dropLast(4)
        else -> tk0
    }
    // For stocks, the exchange is the middle segment, or "" when there is none. A crypto venue is
    // capitalized, so "kraken" becomes "Kraken".
    val ex = cat?.exchange ?: (when (pre) {
        "futures" -> "CME"; "fx" -> "Forex"; "idx" -> "Index"
        "formula", "" -> ""
        "stocks" -> tk0.substringBefore(':', "")
        else -> if (pre in CRYPTO_VENUES) pre.replaceFirstChar { ch -> ch.uppercase(Locale.US) } else ""
    })
    // Real decimals from the tick (max 5); futures keep at least 2dp.
    val prec = cat?.let { c ->
        decimalsOf(c.tick).coerceAtMost(5).let { if (src == Source.FUTURES) maxOf(2, it) else it }
    } ?: 2
    // The ticker drops suffixes, but the fallback name keeps them, so "ZZ1!" shows as "ZZ1!".
    return WatchSymbol(id, tk, cat?.name ?: tk0, src, prec, ex)
}

/** Canonicalize a TV-style id (or bare ticker). Unprefixed tickers must match
 *  a catalog ticker to resolve; else they keep their trimmed form. Any
 *  recognized exchange prefix (incl. crypto exchanges) is preserved as-is. */
fun canonicalId(raw: String): String {
    val s = raw.trim()
    // The prefix is lowercased but the ticker's case is kept: "FX:eurusd" gives "fx:eurusd".
    if (s.contains(':')) {
        val pre = s.substringBefore(':').lowercase(Locale.US)
        val tk = s.substringAfter(':')
        if (pre in setOf("futures", "fx", "idx", "stocks", "formula") || pre in CRYPTO_VENUES) return "$pre:$tk"
        // Each recursion removes one prefix, so it ends. "NYSE:SPY" resolves to "idx:SPY".
        return canonicalId(tk) // unknown prefix: drop it and resolve the bare ticker
    }
    // Uppercase only for lookups. An unmatched ticker is returned in its original case.
    val u = s.uppercase(Locale.US)
    // The first match wins, in this order: futures, continuous futures, fx, idx, binance. "NQ"
    // gives "futures:NQ1!" and "BTC" gives "binance:BTCUSDT".
    if (BY_ID.containsKey("futures:$u")) return "futures:$u"
    if (BY_ID.containsKey("futures:${u}1!")) return "futures:${u}1!"
    if (BY_ID.containsKey("fx:$u")) return "fx:$u"
    if (BY_ID.containsKey("idx:$u")) return "idx:$u"
    if (BY_ID.containsKey("binance:$u")) return "binance:$u"
    if (BY_ID.containsKey("binance:${u}USDT")) return "binance:${u}USDT"
    return s
}

/** Catalog search: ticker-prefix matches rank above other ticker or name matches. */
fun searchCatalog(q: String, limit: Int = 30): List<Cat> {
    val s = q.trim()
    // Slashes are dropped so "EUR/USD" matches the EURUSD ticker.
    val t = s.uppercase(Locale.US).replace("/", "")
    // A blank query returns the first entries in catalog order.
    if (t.isEmpty()) return CATALOG.take(limit)
    fun tk(c: Cat) = c.id.substringAfter(':').uppercase(Locale.US)
    val tickerHits = CATALOG.filter { tk(it).startsWith(t) }
    // Excludes prefix hits so no entry appears twice.
    val rest = CATALOG.filter { it !in tickerHits &&
        (tk(it).contains(t) || it.name.uppercase(Locale.US).contains(t)) }
    return (tickerHits + rest).take(limit)
}
