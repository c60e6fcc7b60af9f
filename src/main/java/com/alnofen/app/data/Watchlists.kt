package com.alnofen.app.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import java.security.SecureRandom

const val NAME_MAX = 60

const val MAX_LISTS = 20

const val MAX_ITEMS = 260

const val MAX_SYMBOLS = 200

private val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private val rnd = SecureRandom()

/** A new document id for a watchlist — 20 random [A-Za-z0-9]. */
fun newListId(): String =
    StringBuilder(20).also { sb ->
        repeat(20) { sb.append(ALPHA[rnd.nextInt(ALPHA.length)]) }
    }.toString()

/** Parse a Firestore watchlist document into a [Watchlist]. Tolerant of missing/odd fields. */
fun watchlistFrom(id: String, d: Map<String, Any?>): Watchlist {
    val name = (d["name"] as? String)?.takeIf { it.isNotEmpty() } ?: "Watchlist"
    // Non-string entries are dropped rather than failing the whole document.
    val items = (d["items"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    val collapsed = (d["collapsed"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    val view = (d["view"] as? Map<*, *>)
        ?.entries?.associate { (k, v) -> k.toString() to v } ?: emptyMap()
    // A missing or non-boolean value counts as false.
    val shared = d["shared"] == true
    // A missing or non-Timestamp value becomes 0.
    val updatedAt = (d["updatedAt"] as? Timestamp)?.toDate()?.time ?: 0L
    return Watchlist(id, name, items, collapsed, view, shared, updatedAt)
}

/** Build the Firestore write payload for a watchlist, clamped to the size caps. */
fun watchlistFields(l: Watchlist): Map<String, Any> = mapOf(
    "name" to l.name.take(NAME_MAX).ifEmpty { "Watchlist" },
    "items" to l.items.take(MAX_ITEMS),
    "collapsed" to l.collapsed.take(50),
    "view" to l.view.filterValues { it != null }.entries.take(12).associate { (k, v) -> k to v!! },
    "shared" to l.shared,
    "updatedAt" to FieldValue.serverTimestamp(),
)

/** The saved "active watchlist" id, if any. Empty → null. */
fun activeIdFrom(d: Map<String, Any?>?): String? = (d?.get("id") as? String)?.takeIf { it.isNotEmpty() }

/**
 * The right [WatchStore] backend for [ctx]. Signed in (Firebase up and a user present) →
 * [CloudWatchStore]; otherwise [LocalWatchStore]. The FirebaseApp lookup is guarded so a
 * missing Firebase setup falls back to local storage.
 */
fun watchStoreFor(ctx: Context): WatchStore {
    // getInstance throws when no default FirebaseApp exists; without this guard FirebaseAuth would
    // fail instead of falling back to local.
    val uid = if (runCatching { FirebaseApp.getInstance() }.isSuccess) {
        FirebaseAuth.getInstance().currentUser?.uid
    } else {
        null
    }
    return if (uid != null) CloudWatchStore(uid) else LocalWatchStore(ctx)
}

/** Section words recognized (case-insensitive) per canonical section. */
private val TYPE_WORDS: Map<String, String> = mapOf(
    "FUTURES" to "FUTURES", "FOREX" to "FOREX", "FX" to "FOREX", "CRYPTO" to "CRYPTO",
    "INDICES" to "INDICES", "INDEX" to "INDICES", "STOCKS" to "STOCKS", "STOCK" to "STOCKS",
    "ETF" to "STOCKS", "ETFS" to "STOCKS",
)

/**
 * Section for one symbol id, by its prefix: stocks → STOCKS, futures → FUTURES, fx → FOREX,
 * idx:SPX/NDX/VIX/RUT → INDICES (other idx → STOCKS), formula → OTHER. A bare id is FUTURES
 * when it looks like a futures id, else OTHER; any other prefix → CRYPTO.
 */
fun typeOf(id: String): String {
    // With no colon the prefix is "" (so bare ids reach the futures check) while substringAfter
    // returns the whole id; "idx:SPX" gives "idx" and "SPX".
    val p = id.substringBefore(':', "").lowercase()
    val k = id.substringAfter(':')
    return when (p) {
        "stocks" -> "STOCKS"
        "futures" -> "FUTURES"
        "formula" -> "OTHER"
        "fx" -> "FOREX"
        "idx" -> if (k == "SPX" || k == "NDX" || k == "VIX" || k == "RUT") "INDICES" else "STOCKS"
        "" -> if (isFuturesId(id)) "FUTURES" else "OTHER"
        else -> "CRYPTO"
    }
}

/**
 * Insert position for a symbol of [id]'s type: just before the section that follows the first
 * section whose word maps to that type. items.size when no matching section exists or when it
 * is the last section.
 */
fun insertAt(items: List<String>, id: String): Int {
    val t = typeOf(id)
    val i = items.indexOfFirst { s ->
        isSection(s) && TYPE_WORDS[s.removePrefix("###").trim().uppercase()] == t
    }
    if (i < 0) return items.size
    // Position is counted in the dropped list, so it is shifted back by i + 1. For
    // ["###Stocks","AAPL","###Crypto","BTC"] and "stocks:MSFT": i = 0, next = 1, result 2, just
    // before "###Crypto".
    val next = items.drop(i + 1).indexOfFirst { isSection(it) }
    return if (next < 0) items.size else i + 1 + next
}

/**
 * Render stored items for display. Each symbol is preceded by the header of the section it sits
 * under, emitted once per run of equal headers; sections without symbols are not shown. Under a
 * recognized section word the header becomes the symbol's own type (or the word's canonical
 * section when the symbol's type is OTHER); any other header is kept verbatim.
 */
fun displayItems(items: List<String>): List<String> {
    val out = ArrayList<String>()
    var marker: String? = null
    var shown: String? = null
    for (s in items) {
        if (isSection(s)) {
            marker = s
            continue
        }
        var want: String? = null
        if (marker != null) {
            val word = marker.removePrefix("###").trim().uppercase()
            want = if (TYPE_WORDS.containsKey(word)) {
                // The header follows each symbol's type, so a section of mixed types emits several
                // headers. "stocks:SPY" under "###ETF" shows "###STOCKS".
                val type = typeOf(s).takeIf { it != "OTHER" } ?: ""
                "###" + type.ifEmpty { TYPE_WORDS[word]!! }
            } else {
                marker
            }
        }
        // Headers are added only in front of a symbol, so empty sections never appear. Symbols
        // before the first section get no header.
        if (want != null && want != shown) {
            out.add(want)
            shown = want
        }
        out.add(s)
    }
    return out
}
