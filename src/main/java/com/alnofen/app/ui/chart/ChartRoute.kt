package com.alnofen.app.ui.chart

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import com.alnofen.app.data.AppPrefs
import com.alnofen.app.data.ChartData
import com.alnofen.app.data.FrameStore
import com.alnofen.app.data.PaperSnapshot
import com.alnofen.app.data.Timeframe
import com.alnofen.app.data.jsString
import com.alnofen.app.data.symbolOf
import com.alnofen.app.ui.common.NoteKind
import com.alnofen.app.ui.common.TopNotes
import com.alnofen.app.ui.theme.Tz
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal const val CLASSIC_KEY = "chart_classic_m7"

/** Native-rendered drawings; the rest exist in chart.js only (shown in classic). */
val NATIVE_DRAWINGS = setOf(
    "trendline", "arrow", "infoline", "trendangle", "ray",
    "extendedline", "hline", "hray", "vline", "box", "rectangle",
    "fibretracement", "parallelchannel",
)

/**
 * The chart screen body — the chart content with its actions and the
 * native-or-classic canvas — plus the WebView orchestration (readState
 * polling, symbol/tf syncing, draw-tool switching). [defaultTf] is applied
 * once per [ChartViewModel] (the VM lives above this composable), so leaving
 * and re-entering the chart does not snap a manually changed timeframe back
 * to the default.
 */
@Composable
fun ChartRoute(
    web: ChartWeb,
    vm: ChartViewModel,
    dark: Boolean,
    snack: TopNotes,
    modifier: Modifier = Modifier,
    symbols: List<String> = emptyList(),
    defaultTf: Timeframe? = null,
    onTrade: () -> Unit = {},
    /** Receives each paper snapshot read in the once-a-second polling loop. */
    onPaper: ((PaperSnapshot) -> Unit)? = null,
) {
    val state by vm.state.collectAsState()
    val pending by vm.pendingSymbol.collectAsState()
    // Native drawing-tool menu, opened from the drawings action.
    var drawMenu by remember { mutableStateOf(false) }

    // Back first cancels an active drawing tool.
    BackHandler(state.tool != null) { vm.setTool(null) }

    // Polling runs in both classic and native mode.
    ChartPolling(web, vm, snack, onPaper)

    // Apply the configured default timeframe once per view model, so
    // re-entering the chart keeps a manually picked timeframe.
    LaunchedEffect(state.ready, defaultTf) {
        // The flag is set even when the current timeframe already equals the default. Otherwise a
        // later manual change would be overwritten the next time `ready` or `defaultTf` re-keys
        // this effect.
        if (state.ready && defaultTf != null && !vm.defaultTfApplied) {
            vm.defaultTfApplied = true
            if (state.tf != defaultTf) {
                vm.pickTf(defaultTf)
                web.call("TZB.setTf(" + jsString(defaultTf.id) + ")")
            }
        }
    }

    // Apply a symbol requested elsewhere once the chart is ready.
    LaunchedEffect(pending, state.ready) {
        // The pair holds the symbol id first and the chart ticker second, matching onPick. A
        // request that arrives before the chart is ready stays pending and is sent when `ready`
        // turns true.
        val pt = pending ?: return@LaunchedEffect
        if (state.ready) {
            web.call("TZB.setSymbol(" + jsString(pt.first) + "," + jsString(pt.second) + ")")
            // Clearing only after the call keeps the request pending until it has actually been
            // sent.
            vm.clearPending()
        }
    }

    // Back leaves chart fullscreen instead of popping the whole chart screen.
    // It stands aside while a drawing tool is active, so back cancels the tool first.
    BackHandler(state.fullscreen && state.tool == null) {
        vm.setFullscreen(false)
    }

    ChartContent(
        state = state,
        actions = ChartActions(
            onSymbol = { web.call("TZB.search()") },
            onTf = { tf -> vm.pickTf(tf); web.call("TZB.setTf(" + jsString(tf.id) + ")") },
            onIndicators = { web.call("TZB.indicators()") },
            onDrawings = {
                if (state.classic) web.call("TZB.drawings()") else drawMenu = true
            },
            onAlerts = { web.call("TZB.alerts()") },
            onSell = { web.call("TZB.paperOrder('sell'," + state.qty + ")") },
            onBuy = { web.call("TZB.paperOrder('buy'," + state.qty + ")") },
            onDec = { vm.dec() },
            onInc = { vm.inc() },
            onPaperOn = { web.call("TZB.paperOn()") },
            onExitFullscreen = { vm.setFullscreen(false) },
            onPickSymbol = { id ->
                web.call("TZB.setSymbol(" + jsString(id) + "," + jsString(symbolOf(id).chartTicker) + ")")
            },
            onTrade = onTrade,
        ),
        modifier = modifier,
        symbols = symbols,
    ) { m ->
        if (state.classic) {
            ChartHost(web, dark, true, m)
        } else {
            // Native canvas with the drawing-tool menu anchored at the top end.
            Box(m, contentAlignment = Alignment.TopStart) {
                NativeChartHost(web, state, vm, dark, Modifier.fillMaxSize())
                // "All drawing tools…" switches to classic before opening chart.js's drawing
                // panel, so the panel opens in the visible WebView.
                DrawMenu(
                    open = drawMenu,
                    onDismiss = { drawMenu = false },
                    onPick = { t -> drawMenu = false; vm.setTool(t) },
                    onClear = { drawMenu = false; web.call("TZB.clearDrawings()") },
                    onMore = { drawMenu = false; vm.setClassic(true); web.call("TZB.drawings()") },
                )
            }
        }
    }
}

/**
 * Native chart engine: reads frames from the bridge and renders them on the
 * native canvas, while the WebView stays composed behind it (shown only in
 * modal mode).
 */
@Composable
fun NativeChartHost(
    web: ChartWeb,
    state: ChartUiState,
    vm: ChartViewModel,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    val store = remember { FrameStore() }
    var frameData by remember { mutableStateOf<ChartData?>(null) }
    var modal by remember { mutableStateOf(false) }
    val vp = remember { ChartViewport() }
    var lastPage by remember { mutableLongStateOf(0L) }

    // Poll frames every 250 ms; decoding runs off the main thread.
    LaunchedEffect(web) {
        while (true) {
            // Suspends until the bridge answers through its callback, so each frame request waits
            // for the previous reply and reads never overlap.
            val raw = suspendCancellableCoroutine { k -> web.readFrame(store.needFull) { k.resume(it) } }
            if (raw != null) {
                // Decoding runs on Dispatchers.Default. `modal` is read from the store only after
                // decodeFrame returns, so it matches the frame just decoded.
                val d = withContext(Dispatchers.Default) { decodeFrame(store, raw) }
                modal = store.modal
                // Only a different instance is stored. A decode that returns the current instance
                // leaves the state untouched.
                if (d !== frameData) frameData = d
            }
            // Back off after a large frame.
            delay(if (raw != null && raw.length > 50_000) 400 else 250)
        }
    }

    // The WebView is composed first, so the native chart and the hidden-drawings note draw above
    // it.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The WebView is visible only in modal mode. Drawings the native
        // canvas cannot render are flagged so their absence is explained.
        ChartHost(web, dark, modal, Modifier.fillMaxSize())
        // A missing frame counts as zero hidden drawings. Only types outside NATIVE_DRAWINGS are
        // counted.
        val hidden = frameData?.drawings?.count { it.type !in NATIVE_DRAWINGS } ?: 0
        if (!modal && hidden > 0) {
            Text(
                if (hidden == 1) "1 drawing shows in the classic chart only"
                else "$hidden drawings show in the classic chart only",
                Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 8.dp)
                    .zIndex(1f).clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.background.copy(alpha = .8f))
                    .padding(horizontal = 4.dp),
                color = Tz.colors.muted, style = MaterialTheme.typography.labelSmall,
            )
        }

        // In modal mode the classic chart is shown instead of the native canvas.
        if (!modal) {
            // `lastPage` starts at 0, so the first page request always goes out. After that, calls
            // within 4000 ms are dropped: a request at 10 000 ms blocks the next one until after
            // 14 000 ms.
            NativeChart(frameData, vp, state.priceStyle, Modifier.fillMaxSize().testTag("native-chart"), tool = state.tool,
                onDrawn = { t, pts ->
                    vm.setTool(null)
                    web.call(
                        "TZB.addDrawing(" + jsString(t.type) + ",[" +
                            pts.joinToString(",") { (tm, p) ->
                                // A non-finite price is sent as 0 so the
                                // array stays valid
                                val pr = if (p.isFinite()) p else 0.0
                                "{time:$tm,price:$pr}"
                            } + "])"
                    )
                },
                onNeedHistory = {
                    // Ask chart.js for older candles, at most once every four seconds.
                    val now = System.currentTimeMillis()
                    if (now - lastPage > 4000) { lastPage = now; web.call("TZB.page()") }
                })
        }
    }
}

/** The native drawing-tool picker: every [DrawTool], clear-all, and the way
 *  to the full drawing tools of the classic chart. */
@Composable
fun DrawMenu(open: Boolean, onDismiss: () -> Unit, onPick: (DrawTool) -> Unit,
             onClear: () -> Unit, onMore: () -> Unit) {
    // The full-width box anchored at TopEnd makes the menu drop from the top end corner of the
    // chart.
    Box(Modifier.fillMaxWidth().wrapContentSize(Alignment.TopEnd)) {
        DropdownMenu(open, onDismiss) {
            // Tools are listed in declaration order of DrawTool.
            DrawTool.entries.forEach { t -> DropdownMenuItem({ drawToolText(t) }, { onPick(t) }) }
            HorizontalDivider()
            DropdownMenuItem({ Text("Clear all drawings") }, onClear)
            DropdownMenuItem({ Text("All drawing tools…") }, onMore)
        }
    }
}

/** The WebView as a Compose view. Visible=false keeps it alive (full size)
 *  while staying out of sight, off the touch surface and out of accessibility. */
@Composable
internal fun ChartHost(web: ChartWeb, dark: Boolean, visible: Boolean, modifier: Modifier = Modifier) {
    // The update block reads this captured value on each recomposition, so alpha, touch and
    // accessibility follow every change of `visible`.
    val sc = visible
    // The WebView instance comes from `web` and is shared between this host and the classic host.
    // A View can have only one parent, so the factory detaches it from any previous parent before
    // it is attached here.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            web.get(ctx, dark).also { wv -> (wv.parent as? android.view.ViewGroup)?.removeView(wv) }
        },
        update = { wv ->
            wv.alpha = if (sc) 1f else 0f
            wv.setOnTouchListener(if (sc) null else View.OnTouchListener { _, _ -> true })
            wv.importantForAccessibility =
                if (sc) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        },
    )
}

/**
 * Reads the chart state (and the paper snapshot when [onPaper] is set) from
 * the WebView once a second, and shows bridge messages as top notes.
 */
@Composable
fun ChartPolling(web: ChartWeb, vm: ChartViewModel, snack: TopNotes,
                 onPaper: ((PaperSnapshot) -> Unit)? = null) {
    val toast by vm.messages.collectAsState()

    LaunchedEffect(web, onPaper) {
        while (true) {
            // The state is polled even while nothing changes, at a fixed one-second period after
            // each pair of reads.
            web.readState(vm::onBridge)
            // The paper snapshot is requested only when a receiver is set. A new `onPaper`
            // instance restarts the loop.
            onPaper?.let { cb -> web.readPaper(cb) }
            delay(1000)
        }
    }

    // The list re-keys this effect. Consuming the first message changes the list, which relaunches
    // the effect for the next one, so three queued messages are shown one after another.
    LaunchedEffect(toast) {
        toast.firstOrNull()?.let {
            snack.show(it.msg, when (it.type) {
                "success" -> NoteKind.SUCCESS; "error" -> NoteKind.ERROR; else -> NoteKind.INFO
            })
            // Acknowledge only the message just shown.
            vm.consumeMessage()
        }
    }
}

/**
 * The chart top bar with its overflow menu; seeds the chart settings from
 * SharedPreferences and follows the account's chart style.
 */
@Composable
internal fun ChartTopBarHost(
    web: ChartWeb,
    vm: ChartViewModel,
    onBack: () -> Unit,
    /** Optional account prefs; once set, their chart style wins. */
    appPrefs: AppPrefs? = null,
) {
    val ctx = LocalContext.current
    val overflowMenu = remember { mutableStateOf(false) }

    // Mode 0 is MODE_PRIVATE. CLASSIC_KEY and "chart_style" are stored in this "chart" file.
    val prefs = remember { ctx.getSharedPreferences("chart", 0) }

    // This runs once when the top bar enters composition. A classic setting with no stored value
    // defaults to true.
    LaunchedEffect(Unit) {
        // Seed settings from SharedPreferences.
        vm.setClassic(prefs.getBoolean(CLASSIC_KEY, true))
        // chart_style: the account prefs win once set; SharedPreferences
        // seeds them when they are still empty.
        val spStyle = prefs.getString("chart_style", null)
        // SharedPreferences only seed the account prefs when those are still empty. The style is
        // then applied by the roomStyle effect below, not here.
        if (appPrefs != null && appPrefs.chartStyle.value == null && spStyle != null) {
            appPrefs.setChartStyle(spStyle)
        }
        // Without account prefs, the stored name is applied directly. A name that matches no
        // PriceStyle is ignored.
        if (appPrefs == null && spStyle != null)
            PriceStyle.entries.firstOrNull { it.name == spStyle }?.let { vm.setPriceStyle(it) }
    }
    // Follow the account's chart style whenever it changes.
    if (appPrefs != null) {
        val roomStyle by appPrefs.chartStyle.collectAsState()
        LaunchedEffect(roomStyle) {
            if (roomStyle != null)
                // An unknown style name leaves the current price style unchanged.
                PriceStyle.entries.firstOrNull { it.name == roomStyle }?.let { vm.setPriceStyle(it) }
        }
    }
    val cs by vm.state.collectAsState()

    ChartTopBar(
        onBack = onBack,
        onFullscreen = { vm.setFullscreen(true) },
        onMore = { overflowMenu.value = true },
        onAlerts = { web.call("TZB.alerts()") },
        state = cs,
        onSymbol = { web.call("TZB.search()") },
    ) {
        DropdownMenu(overflowMenu.value, { overflowMenu.value = false }) {
            chartTopBarMenuItems(vm, prefs, web, ctx, appPrefs, overflowMenu)
        }
    }
}

/** A drawing tool's name in the menu. */
@Composable
private fun drawToolText(t: DrawTool) = Text(t.label)

/** Applies one bridge frame to [store]: the scene to draw. */
internal fun decodeFrame(store: FrameStore, raw: String): ChartData? = store.apply(raw)

/**
 * The top bar's overflow menu: classic or native chart, kept in the chart prefs, and the price
 * style, kept in the account prefs when there are any, else in the chart prefs.
 */
@Composable
private fun chartTopBarMenuItems(
    vm: ChartViewModel,
    prefs: SharedPreferences,
    web: ChartWeb,
    ctx: Context,
    appPrefs: AppPrefs?,
    open: MutableState<Boolean>,
) {
    val cs by vm.state.collectAsState()
    DropdownMenuItem(
        { Text(if (cs.classic) "Native chart" else "Classic chart") },
        {
            open.value = false
            prefs.edit().putBoolean(CLASSIC_KEY, !cs.classic).apply()
            vm.setClassic(!cs.classic)
        },
    )
    HorizontalDivider()
    PriceStyle.entries.forEach { s ->
        DropdownMenuItem(
            { Text((if (s == cs.priceStyle) "\u2713 " else "") + s.label) },
            {
                open.value = false
                vm.setPriceStyle(s)
                if (appPrefs != null) appPrefs.setChartStyle(s.name) else prefs.edit().putString("chart_style", s.name).apply()
            },
        )
    }
}
