/*
 * Hosts one cached WebView that shows the chart page and exchanges JavaScript with the bridge
 * object window.TZB, which a script from assets installs. get builds and loads the view once.
 * Every other method does nothing, or yields null, until get has run, and again after destroy.
 * Results from evaluateJavascript arrive JSON-encoded, so each reader unwraps a JSON string before
 * handing it to a parser. job starts a bridge task by id, then polls for its answer on the main
 * thread.
 */
package com.alnofen.app.ui.chart

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.alnofen.app.data.BridgeState
import com.alnofen.app.data.PaperSnapshot
import com.alnofen.app.data.jobValue
import com.alnofen.app.data.jsString
import com.alnofen.app.data.parseBridge
import com.alnofen.app.data.parsePaper

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drives the site's chart page in a WebView and talks to it through
 * the injected TZB bridge.
 */
class ChartWeb(private val appContext: Context) {

    /**
     * Set by get and cleared by destroy; every other method checks it first.
     */
    private var view: WebView? = null
    /**
     * Supplies job ids j0, j1, and so on for this instance; it is never reset.
     */
    private var jobSeq = 0
    private var themeDark = true

    /**
     * Once a view is built it is returned unchanged, so a later dark value has no effect until
     * destroy.
     */
    fun get(context: Context, dark: Boolean): WebView {
        view?.let { return it }
        val webView = WebView(context)
        themeDark = dark
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        webView.setBackgroundColor(if (dark) Color.rgb(10, 10, 11) else Color.rgb(245, 245, 247))
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
        }
        // The theme is baked into the script text, so it follows the dark flag of the call that
        // built the view.
        val script = bridgeScript(dark)
        // Inject the bridge before any page script can run where the
        // WebView allows it; fall back to onPageFinished.
        var atDocStart = false
        // Document-start injection is limited to the chart site's https origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, setOf("https://chartsite.example"))
            atDocStart = true
        }
        webView.webViewClient = object : WebViewClient() {
            // Keeps only https requests to the chart host with path /charts or /charts.html;
            // returning true cancels the load in this view.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val url = req.url
                val ok = url.scheme == "https" && url.host == "chartsite.example" &&
                    (url.path == "/charts" || url.path == "/charts.html")
                if (ok) return false
                // Anything outside the chart page is handed to an
                // external VIEW intent instead of loading here.
                runCatching {
                    // A failure to start the activity, such as no app handling the URL, is
                    // swallowed.
                    v.context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                return true
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // Without document-start support, the bridge is re-run after every finished load,
                // including reloads.
                if (!atDocStart) v.evaluateJavascript(script, null)
            }
        }
        webView.loadUrl("https://chartsite.example/charts")
        view = webView
        return webView
    }

    /**
     * Replaces the %THEME% placeholder in the asset text with night or day.
     */
    private fun bridgeScript(dark: Boolean): String = appContext.assets
        .open("chart-bridge.js")
        .bufferedReader()
        .use { it.readText() }
        .replace("%THEME%", if (dark) "night" else "day")

    /** Run a statement if the bridge exists. */
    fun call(js: String) {
        // The && guard turns the statement into a no-op when the bridge is absent.
        view?.evaluateJavascript("window.TZB&&${js}", null)
    }

    fun reload() { view?.reload() }

    fun readState(onState: (BridgeState) -> Unit) {
        // A string result comes back as a quoted JSON literal, and taking its content yields the
        // raw state JSON. A JS null parses to JsonNull with null content, so onState is skipped.
        view?.evaluateJavascript("window.TZB?JSON.stringify(TZB.state()):null") { raw ->
            val inner = runCatching {
                (Json.parseToJsonElement(raw ?: "null") as? JsonPrimitive)?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            // onState runs only when parseBridge returns non-null.
            if (inner != null) parseBridge(inner)?.let(onState)
        }
    }

    fun readPaper(onSnap: (PaperSnapshot) -> Unit) {
        // Unwraps the result the same way as readState, and is also skipped when the bridge has no
        // paper function.
        view?.evaluateJavascript("window.TZB&&TZB.paper?JSON.stringify(TZB.paper()):null") { raw ->
            val inner = runCatching {
                (Json.parseToJsonElement(raw ?: "null") as? JsonPrimitive)?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            if (inner != null) parsePaper(inner)?.let(onSnap)
        }
    }

    /** Hands the bridge's frame JSON, or null, to [onRaw]. */
    fun readFrame(full: Boolean, onRaw: (String?) -> Unit) {
        // Unlike the other readers, this one always answers, with null when no view exists.
        val v = view ?: run { onRaw(null); return }
        v.evaluateJavascript("window.TZB&&TZB.frame?JSON.stringify(TZB.frame($full)):null") { raw ->
            val inner = runCatching {
                (Json.parseToJsonElement(raw ?: "null") as? JsonPrimitive)?.contentOrNull
            }.getOrNull()
            onRaw(inner)
        }
    }

    /**
     * Run a one-shot job inside the web chart and poll for its result
     * until [timeoutMs] has passed.
     */
    suspend fun job(kind: String, arg: String, timeoutMs: Long = 8000): String? =
        withContext(Dispatchers.Main) {
            val v = view ?: return@withContext null
            // For example, the third job on this instance gets id j2.
            val id = "j${jobSeq++}"
            v.evaluateJavascript(
                "window.TZB&&TZB.run(${jsString(id)},${jsString(kind)},${jsString(arg)})",
                null,
            )
            // With the default 8000 ms and 120 ms sleeps, about 66 polls run before giving up. The
            // clock is checked before the sleep, so the last poll may land slightly past the
            // deadline.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                delay(120)
                // Suspends until the WebView callback delivers take's result for this id.
                val raw = suspendCancellableCoroutine<String?> { cont ->
                    v.evaluateJavascript("window.TZB?TZB.take(${jsString(id)}):null") {
                        cont.resume(it)
                    }
                }
                val inner = runCatching {
                    (Json.parseToJsonElement(raw ?: "null") as? JsonPrimitive)?.contentOrNull
                }.getOrNull()
                // A non-null string ends polling; null means the job is not ready yet.
                if (inner != null) return@withContext jobValue(inner)
            }
            // Reached on timeout without any result.
            null
        }

    /**
     * Clearing view lets the next get build a fresh WebView.
     */
    fun destroy() { view?.destroy(); view = null }
}
