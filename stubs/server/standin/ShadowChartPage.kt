// Stand-in for the site's chart page (https://chartsite.example/charts), not the real page: under
// Robolectric a WebView runs no JavaScript, so this shadow of WebView (registered in
// robolectric.properties) answers the TZB calls that the app makes once the bridge script is
// injected, in the JSON shapes that the app parses. It keeps the state that the app sets: symbol,
// timeframe, drawings, the signed-in uid, and a paper account whose orders fill at the last price
// of its bars, which come from the stand-in's data files (stubs/server/data).
package standin

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowChartPage : ShadowWebView() {
    /** Whether the bridge script was injected, and with which theme. */
    var bridge: String? = null; private set
    /** Every TZB call the app made, as "name(args)". */
    val calls = mutableListOf<String>()
    /** The page dialogs the app opened: search, indicators, drawings, alerts. */
    val opened = mutableListOf<String>()
    var sym = "futures:NQ1!"; private set
    var tf = "15"; private set
    var uid = ""; private set
    val drawings = JSONArray()
    private val toasts = JSONArray()
    private val jobs = HashMap<String, String>()
    private var full = true

    // the paper account
    var paperOn = false; private set
    private var balance = 50_000.0
    private var realized = 0.0
    private var nextId = 1L
    val positions = mutableListOf<JSONObject>()
    val orders = mutableListOf<JSONObject>()
    val trades = mutableListOf<JSONObject>()

    private val data = File(StandInServer.dir, "data")
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // the page finishes loading, as a real one would, and the app injects its bridge
        main.post { webViewClient?.onPageFinished(realView as WebView, url) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Instead of running the script, this recognizes the bridge injection by its text and
        // keeps its theme. Any script sent before the bridge answers "null", and after it only a
        // TZB call gets an answer.
        val result = if (script.contains("window.TZB") && script.contains("(function")) {
            bridge = Regex("var theme = \"(\\w+)\"").find(script)?.groupValues?.get(1) ?: "?"; "null"
        } else if (bridge == null) "null" else answer(script)
        if (callback != null) main.post { callback.onReceiveValue(result) }
    }

    private fun ticker(id: String = sym) = id.substringAfter(':')
    private fun bars(tf: String = this.tf): List<DoubleArray> {
        val daily = StandInServer.bars(ticker(), "D").orEmpty()
        val q = StandInServer.bars(ticker(), "15").orEmpty()
        val per = (tf.toIntOrNull() ?: 0) / 15
        return when {
            tf == "D" -> daily
            per <= 1 -> q
            else -> q.chunked(per).map { c -> doubleArrayOf(c[0][0], c[0][1], c.maxOf { it[2] }, c.minOf { it[3] }, c.last()[4], c.sumOf { it[5] }) }
        }
    }
    private fun last(id: String = sym) = StandInServer.bars(ticker(id), "15")?.lastOrNull()?.get(4)
    private val specs by lazy { JSONObject(File(data, "paper-specs.json").readText()) }
    private fun spec(): JSONObject? = specs.optJSONObject(ticker())
        ?.let { JSONObject(it.toString()).put("symbol", ticker()) }

    private fun answer(script: String): String {
        val m = Regex("TZB\\.(\\w+)\\((.*)\\)").find(script) ?: return "null"
        val name = m.groupValues[1]
        val args = JSONArray("[" + m.groupValues[2] + "]")
        calls += "$name(${m.groupValues[2]})"
        fun str(v: Any?) = JSONObject.quote(v.toString())
        return when (name) {
            "state" -> str(state())
            "paper" -> str(paper())
            "frame" -> str(frame(args.optBoolean(0)))
            "take" -> jobs.remove(args.getString(0))?.let(::str) ?: "null"
            "run" -> { jobs[args.getString(0)] = job(args.getString(1), args.getString(2)); "true" }
            "setSymbol" -> { sym = args.getString(0); full = true; toast("info", "${ticker()} loaded"); "null" }
            "setTf" -> { tf = args.getString(0); full = true; "null" }
            "search", "indicators", "drawings", "alerts" -> { opened += name; "null" }
            "addDrawing" -> {
                val pts = args.getJSONArray(1)
                drawings.put(JSONObject().put("id", "d${drawings.length() + 1}").put("type", args.getString(0)).put("c", "#2962ff")
                    .put("a", JSONArray((0 until pts.length()).map { JSONArray(listOf(pts.getJSONObject(it).getLong("time"), pts.getJSONObject(it).getDouble("price"))) })))
                "null"
            }
            "clearDrawings" -> { while (drawings.length() > 0) drawings.remove(0); "null" }
            "signIn" -> { uid = StandInTokens.verify(args.getString(0), "custom")?.optString("uid").orEmpty(); "null" }
            "signOut" -> { uid = ""; "null" }
            "paperOn" -> { paperOn = true; "null" }
            "paperOrder" -> { order(JSONObject().put("side", args.getString(0)).put("type", "market").put("qty", args.getDouble(1))); "null" }
            "order" -> { order(args.getJSONObject(0)); "null" }
            "close" -> { positions.filter { it.getString("sym") == args.getString(0) }.forEach(::close); "null" }
            "cancel" -> { orders.removeAll { it.getLong("id") == args.getLong(0) }; "null" }
            "flatten" -> { positions.toList().forEach(::close); orders.clear(); "null" }
            else -> "null" // page(): the data files hold no older history
        }
    }

    private fun toast(type: String, msg: String) { toasts.put(JSONObject().put("type", type).put("msg", msg)) }

    private fun state(): String {
        val pos = positions.firstOrNull { it.getString("sym") == ticker() }
        val out = JSONObject().put("t", "state").put("ready", true).put("sym", sym).put("tf", tf).put("last", last())
            .put("paper", paperOn).put("signedIn", uid.isNotEmpty()).put("uid", uid).put("toasts", JSONArray(toasts.toString()))
            .put("pos", pos?.let { JSONObject().put("side", it.getString("side")).put("qty", it.getDouble("qty")).put("avg", it.getDouble("avg")) })
        while (toasts.length() > 0) toasts.remove(0)
        return out.toString()
    }

    private fun pnl(p: JSONObject, px: Double) =
        (px - p.getDouble("avg")) * p.getDouble("qty") * (if (p.getString("side") == "sell") -1 else 1) * p.getDouble("pv")

    private fun paper(): String {
        val lastPx = last()
        val unreal = positions.sumOf { p -> last("x:" + p.getString("sym"))?.let { pnl(p, it) } ?: 0.0 }
        return JSONObject().put("t", "paper").put("ready", true).put("on", paperOn).put("signedIn", uid.isNotEmpty())
            .put("sym", sym).put("last", lastPx).put("spec", spec())
            .put("acct", JSONObject().put("balance", balance).put("equity", balance + unreal).put("unrealized", unreal)
                .put("realized", realized).put("dayPnl", realized + unreal).put("start", 50_000.0))
            .put("positions", JSONArray(positions.map { p -> JSONObject(p.toString()).put("last", last("x:" + p.getString("sym"))).put("pnl", last("x:" + p.getString("sym"))?.let { pnl(p, it) } ?: 0.0) }))
            .put("orders", JSONArray(orders)).put("trades", JSONArray(trades)).toString()
    }

    /** A market order fills at the last price; a limit or stop order waits. */
    private fun order(o: JSONObject) {
        if (!paperOn) { toast("error", "Turn paper trading on first."); return }
        val px = last() ?: return
        val side = o.getString("side")
        val qty = o.getDouble("qty")
        if (o.optString("type", "market") != "market") {
            orders += JSONObject().put("id", nextId++).put("sym", ticker()).put("side", side).put("type", o.getString("type"))
                .put("qty", qty).put("price", o.getDouble("price")).put("sl", o.opt("sl")).put("tp", o.opt("tp"))
            toast("info", "${side.uppercase()} ${o.getString("type")} ${ticker()} working")
            return
        }
        positions += JSONObject().put("sym", ticker()).put("side", side).put("qty", qty).put("avg", px)
            .put("pv", spec()?.optDouble("pointValue") ?: 1.0).put("sl", o.opt("sl")).put("tp", o.opt("tp"))
        toast("success", "Filled ${side.uppercase()} $qty ${ticker()} @ $px")
    }

    private fun close(p: JSONObject) {
        val px = last("x:" + p.getString("sym")) ?: return
        val gain = pnl(p, px)
        positions.remove(p)
        realized += gain; balance += gain
        trades += JSONObject().put("id", nextId++).put("sym", p.getString("sym")).put("side", p.getString("side")).put("qty", p.getDouble("qty"))
            .put("entry", p.getDouble("avg")).put("exit", px).put("pnl", gain).put("exitAt", System.currentTimeMillis()).put("reason", "close")
    }

    private fun frame(wantFull: Boolean): String {
        val b = bars()
        val sendFull = wantFull || full
        full = false
        val off = if (sendFull) 0 else maxOf(0, b.size - 2)
        val part = b.drop(off)
        fun col(i: Int) = JSONArray(part.map { if (i == 0) (it[0] * 1000).toLong() else it[i] })
        return JSONObject().put("ready", true).put("modal", false).put("full", sendFull).put("key", "$sym|$tf").put("n", b.size)
            .put("sym", sym).put("tf", tf).put("tz", "America/New_York").put("tick", spec()?.optDouble("tick") ?: 0.01).put("vol", true)
            .put("bars", JSONObject().put("off", off).put("t", col(0)).put("o", col(1)).put("h", col(2)).put("l", col(3)).put("c", col(4)).put("v", col(5)))
            .put("models", JSONArray()).put("drawings", drawings).toString()
    }

    /** One-shot jobs: "quote" (a symbol's daily and intraday bars) and "find" (the site's search). */
    private fun job(kind: String, arg: String): String {
        fun rows(tf: String) = JSONArray(StandInServer.bars(ticker(arg), tf).orEmpty().map { r -> JSONArray(listOf((r[0] * 1000).toLong()) + r.drop(1)) })
        val v: Any? = when (kind) {
            "quote" -> StandInServer.bars(ticker(arg), "D")?.let { JSONObject().put("d", rows("D")).put("i", rows("15")) }
            "find" -> JSONArray(File(data, "site-catalog.json").readText()).let { all ->
                JSONArray((0 until all.length()).map(all::getJSONObject).filter { o ->
                    arg.isNotBlank() && listOf("id", "n", "t").any { o.optString(it).contains(arg, ignoreCase = true) }
                })
            }
            else -> null
        }
        return JSONObject().put("ok", v != null).put("v", v ?: JSONObject.NULL).toString()
    }
}
