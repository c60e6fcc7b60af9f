// Stand-in server, not the real hosts: one HTTPS server on this machine (okhttp's mockwebserver3) for
// the hosts that the app names (quotes site, Binance, app API, passkey API, gamma levels, app
// updates, account photos). The JVM hosts file (stubs/server/hosts) points those names here and the trust store
// (stubs/server/standin-trust.p12) holds its certificate: see the surefire argLine. It answers from
// the data files under stubs/server/data; bearers are the ID tokens of the Firebase Auth stand-in.
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    val dir = File(System.getProperty("standin.dir") ?: "../stubs/server")
    private val data = File(dir, "data")
    // Robolectric loads this class once per sandbox, while the JVM has one server: what the tests
    // share with it lives in JDK objects kept in the system properties.
    private val shared = System.getProperties()

    /** The uids whose current-data entitlement is paid; empty, so every user is unpaid. */
    @Suppress("UNCHECKED_CAST")
    val paid = shared.getOrPut("standin.paid") { ConcurrentHashMap.newKeySet<String>() } as MutableSet<String>
    private val served = shared.getOrPut("standin.requests") { AtomicInteger() } as AtomicInteger

    private val handoffs = ConcurrentHashMap<String, Pair<String, String>>() // code -> (uid, challenge)
    private val challenges = ConcurrentHashMap.newKeySet<String>()
    private val b64u = Base64.getUrlEncoder().withoutPadding()

    /** How many requests the server has answered. */
    val requestCount: Int get() = served.get()

    /** Starts the server once for this JVM, on port 443 of this machine; it stops with the JVM. */
    fun start() = synchronized(shared) {
        if (shared["standin.started"] == true) return
        val ks = KeyStore.getInstance("PKCS12").apply { File(dir, "standin-server.p12").inputStream().use { load(it, "standin".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "standin".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = MockWebServer().apply {
            useHttps(tls.socketFactory)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    runCatching { served.incrementAndGet(); route(request) }.getOrElse { json(500, JSONObject().put("error", it.toString())) }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        shared["standin.started"] = true
        Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    }

    private fun json(code: Int, body: Any) = MockResponse.Builder().code(code)
        .addHeader("content-type", "application/json").body(body.toString()).build()

    private fun bearerUid(r: RecordedRequest): String? =
        StandInTokens.verify(r.headers["authorization"]?.removePrefix("Bearer "), "id")?.optString("uid")

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.url
        val path = url.encodedPath
        val body = r.body?.utf8().orEmpty()
        return when {
            path.startsWith("/api/chart/bars/") -> {
                val ticker = url.pathSegments.last()
                val rows = bars(ticker, url.queryParameter("tf") ?: "D") ?: return json(404, JSONObject().put("error", "unknown ticker"))
                // daily pages of 20 bars, the newest page last and served by default
                val pages = maxOf(1, (rows.size + PAGE - 1) / PAGE)
                val page = url.queryParameter("page")?.toIntOrNull()?.coerceIn(0, pages - 1) ?: (pages - 1)
                val slice = rows.drop(page * PAGE).take(PAGE)
                val rt = ticker.endsWith("1!") && bearerUid(r)?.let { it in paid } == true
                json(200, JSONObject().put("bars", JSONArray(slice.map { b -> JSONArray(listOf(b[0].toLong()) + b.drop(1)) })).put("rt", rt).put("page", page))
            }
            path == "/api/v3/klines" -> {
                val rows = bars(url.queryParameter("symbol") ?: "", if (url.queryParameter("interval") == "1d") "D" else "15")
                    ?: return json(400, JSONObject().put("msg", "Invalid symbol."))
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 500
                json(200, JSONArray(rows.takeLast(limit).map { b ->
                    JSONArray(listOf((b[0] * 1000).toLong(), b[1].toString(), b[2].toString(), b[3].toString(), b[4].toString(), b[5].toString()))
                }))
            }
            path == "/api/chart/rt" -> {
                val uid = bearerUid(r) ?: return json(401, JSONObject().put("error", "sign in"))
                json(200, JSONObject().put("admin", uid in paid))
            }
            path == "/api/desktop/handoff" -> {
                val uid = bearerUid(r) ?: return json(401, JSONObject().put("error", "sign in"))
                val code = b64u.encodeToString(ByteArray(18).also { SecureRandom().nextBytes(it) })
                handoffs[code] = uid to JSONObject(body).getString("nonce")
                json(200, JSONObject().put("code", code))
            }
            path == "/api/desktop/handoff/redeem" -> {
                val o = JSONObject(body)
                val (uid, challenge) = handoffs.remove(o.optString("code")) ?: return json(400, JSONObject().put("error", "unknown code"))
                val answer = b64u.encodeToString(MessageDigest.getInstance("SHA-256").digest(o.optString("verifier").toByteArray()))
                if (answer != challenge) return json(400, JSONObject().put("error", "verifier does not match"))
                json(200, JSONObject().put("token", StandInTokens.issue("custom", uid)))
            }
            path == "/api/passkey/login/options" -> {
                val challenge = b64u.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
                challenges += challenge
                json(200, JSONObject().put("publicKey", JSONObject().put("challenge", challenge).put("rpId", "acme.example")
                    .put("timeout", 60000).put("userVerification", "preferred")))
            }
            path == "/api/passkey/login/verify" -> {
                val uid = StandInPasskeys.verify(JSONObject(body)) { challenges.remove(it) }
                    ?: return json(400, JSONObject().put("error", "That passkey was not recognised."))
                json(200, JSONObject().put("token", StandInTokens.issue("custom", uid)))
            }
            path.startsWith("/api/gex/levels/") -> {
                if (bearerUid(r) == null) return json(403, JSONObject().put("error", "sign in"))
                val f = File(data, "gex/${url.pathSegments.last()}.json")
                if (!f.isFile) return json(404, JSONObject().put("error", "unknown market"))
                val g = JSONObject(f.readText())
                val ts = System.currentTimeMillis() / 1000.0 - g.getDouble("age_sec")
                json(200, JSONObject()
                    .put("futures", JSONObject().put(g.getString("future"), JSONObject().put("futures_price", g.get("futures_price")).put("levels", g.get("levels"))))
                    .put("net_gex", g.get("net_gex")).put("regime", g.opt("regime"))
                    .put("market", JSONObject().put("options_ts", ts))
                    .put("fetched_at", System.currentTimeMillis() / 1000.0)
                    .put("stale", g.getDouble("age_sec") > 3600))
            }
            path.startsWith("/ts-live/") -> {
                // the live hub: futures ticks for a root, for a signed-in user with paid data only
                val root = url.pathSegments.last()
                val uid = bearerUid(r)
                if (uid == null || uid !in paid) return json(403, JSONObject().put("error", "live data needs a current-data plan"))
                val rows = bars(root + "1!", "15") ?: return json(404, JSONObject().put("error", "unknown root"))
                ticks(rows) { px -> JSONObject().put("type", "tt").put("symbol", root).put("t", JSONArray().put(JSONArray().put(px).put(System.currentTimeMillis()))) }
            }
            path == "/stream" -> {
                // the Binance combined stream: a miniTicker frame per pair in turn
                val pairs = url.queryParameter("streams").orEmpty().split('/').map { it.substringBefore('@').uppercase() }
                val rows = pairs.associateWith { bars(it, "15") ?: return json(400, JSONObject().put("msg", "Invalid symbol.")) }
                var k = 0
                ticks(rows.values.first()) { _ ->
                    val pair = pairs[k++ % pairs.size]
                    val closes = rows.getValue(pair)
                    JSONObject().put("stream", pair.lowercase() + "@miniTicker")
                        .put("data", JSONObject().put("s", pair).put("c", closes[closes.size - 1 - (k / pairs.size) % 16][4].toString()))
                }
            }
            path.startsWith("/app/") || path.startsWith("/avatars/") -> {
                // the app-update manifests and the packages they name; the accounts' photos
                val f = File(data, "${url.pathSegments.first()}/${url.pathSegments.last()}")
                if (!f.isFile) return json(404, JSONObject().put("error", "no such file"))
                val type = mapOf("json" to "application/json", "png" to "image/png")[f.extension] ?: "application/octet-stream"
                MockResponse.Builder().addHeader("content-type", type).body(Buffer().write(f.readBytes())).build()
            }
            else -> json(404, JSONObject().put("error", "no such path: $path"))
        }
    }

    private const val PAGE = 20

    /** A WebSocket that sends a frame every 300 ms, walking back over the last closes, until it closes (2,000 at most). */
    private fun ticks(rows: List<DoubleArray>, frame: (Double) -> JSONObject) = MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Thread {
                for (i in 0 until 2_000) {
                    if (!webSocket.send(frame(rows[rows.size - 1 - i % minOf(16, rows.size)][4]).toString())) break
                    Thread.sleep(300)
                }
                webSocket.close(1000, "done")
            }.apply { isDaemon = true }.start()
        }
    }).build()

    /** The [tf] rows ("D" or "15") of a ticker's bar file: time, open, high, low, close, volume. */
    fun bars(ticker: String, tf: String): List<DoubleArray>? {
        val f = File(data, "bars/$ticker.csv")
        if (!f.isFile) return null
        return f.readLines().filter { it.startsWith("$tf,") }.map { l -> l.split(',').drop(1).map(String::toDouble).toDoubleArray() }
    }
}
