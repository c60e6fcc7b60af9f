package com.alnofen.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The connect gate: signed in AND [DataAccess.current] is true. */
fun liveWanted(d: DataAccess): Boolean = d.signedIn && d.current == true

/** "futures:NQ1!" → "NQ" for the hub's ts-live path; null for anything not "futures:". */
fun hubRoot(id: String): String? {
    if (!id.startsWith("futures:")) return null
    val p = id.substringAfter(':')
    // Ids without a 1!/2! suffix pass through unchanged, e.g. "futures:ES" → "ES".
    return p.removeSuffix("1!").removeSuffix("2!") // NQ2! → NQ
}

/** "binance:SOLUSDT" → "SOLUSDT" for the crypto stream; null for non-crypto ids. */
fun cryptoPair(id: String): String? {
    if (!id.startsWith("binance:")) return null
    val p = id.substringAfter(':')
    // Accepts only upper-case pairs ending in USDT with a 2–16 character base; "solusdt" gives
    // null.
    return if (p.matches(Regex("[A-Z0-9]{2,16}USDT"))) p else null
}

private val json = Json { ignoreUnknownKeys = true }

/** One hub frame of type "tt" or "ticks" → (symbol, first value of the last "t" entry) or
 *  null. Malformed frames give null instead of throwing. */
fun parseHubFrame(text: String): Pair<String, Double>? = runCatching {
    // jsonObject throws on a non-object, which runCatching turns into null.
    val o = json.parseToJsonElement(text).jsonObject
    val type = (o["type"] as? JsonPrimitive)?.contentOrNull
    if (type != "tt" && type != "ticks") return null
    val sym = (o["symbol"] as? JsonPrimitive)?.contentOrNull ?: return null
    val t = o["t"] as? JsonArray ?: return null
    // Reads the newest entry's first element; an empty "t" or a non-numeric value gives null.
    val price = (t.lastOrNull() as? JsonArray)?.getOrNull(0)
        ?.jsonPrimitive?.doubleOrNull ?: return null
    // Rejects NaN, infinite, zero and negative prices.
    if (!price.isFinite() || price <= 0) return null
    sym to price
}.getOrNull()

/** One Binance stream frame → ("data"."s", "data"."c" parsed as a number) or null.
 *  "c" arrives as a JSON string, so it is parsed manually. */
fun parseCryptoFrame(text: String): Pair<String, Double>? = runCatching {
    val data = json.parseToJsonElement(text).jsonObject["data"] as? JsonObject ?: return null
    val sym = (data["s"] as? JsonPrimitive)?.contentOrNull ?: return null
    val c = (data["c"] as? JsonPrimitive)?.contentOrNull ?: return null
    val price = c.toDoubleOrNull() ?: return null
    // Written as !(price > 0) so NaN is rejected along with zero and negatives.
    if (!(price > 0)) return null
    sym to price
}.getOrNull()

// WebSocket endpoints.
const val CRYPTO_WS = "wss://data-stream.binance.vision/stream"

const val HUB_URL = "wss://live-hub.example/ts-live"

/**
 * Live prices over WebSockets: the live hub for futures roots (with the user's ID token) and the
 * Binance stream for crypto pairs. Each call keeps its sockets open until it is cancelled,
 * reconnecting after a drop with a growing pause.
 */
class LiveFeed(
    private val tokenProvider: suspend (Boolean) -> String? = { null },
    private val client: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build(),
) {
    /** Ticks of each hub root, (root, price); [onConnected] follows the sockets. */
    suspend fun futures(roots: Set<String>, onTick: (String, Double) -> Unit, onConnected: (Boolean) -> Unit) = coroutineScope {
        for (root in roots) launch {
            stream({
                val token = tokenProvider(false)
                Request.Builder().url("$HUB_URL/$root").apply { token?.let { header("authorization", "Bearer $it") } }.build()
            }, ::parseHubFrame, onTick, onConnected)
        }
    }

    /** Ticks of the crypto [pairs], (pair, price), over one combined stream. */
    suspend fun crypto(pairs: Set<String>, onTick: (String, Double) -> Unit) {
        val streams = pairs.joinToString("/") { it.lowercase() + "@miniTicker" }
        stream({ Request.Builder().url("$CRYPTO_WS?streams=$streams").build() }, ::parseCryptoFrame, onTick) {}
    }

    private suspend fun stream(
        request: suspend () -> Request,
        parse: (String) -> Pair<String, Double>?,
        onTick: (String, Double) -> Unit,
        onConnected: (Boolean) -> Unit,
    ) {
        var pause = 1_000L
        while (true) {
            val ended = CompletableDeferred<Unit>()
            val ws = client.newWebSocket(request(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { onConnected(true) }
                override fun onMessage(webSocket: WebSocket, text: String) { parse(text)?.let { (s, p) -> onTick(s, p) } }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { ended.complete(Unit) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { ended.complete(Unit) }
            })
            try {
                ended.await()
            } finally {
                ws.cancel()
                onConnected(false)
            }
            delay(pause)
            pause = (pause * 2).coerceAtMost(30_000L)
        }
    }
}
