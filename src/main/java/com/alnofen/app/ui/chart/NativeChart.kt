package com.alnofen.app.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alnofen.app.data.ChartData
import com.alnofen.app.ui.theme.Tz
import java.util.Locale

/**
 * Compose host for [ChartPainter]: feeds the [ChartViewport] the current [ChartData] and maps touch
 * input to chart interactions.
 *
 *  - pinch zooms and drag pans (unless the crosshair is showing); panning near the start of the
 *    loaded bars asks for older history,
 *  - a tap places a point of the armed drawing tool, or hides the crosshair when no tool is armed,
 *  - a long press shows the crosshair and a drag after it moves the crosshair,
 *  - a double tap jumps back to the latest bar.
 */
@Composable
fun NativeChart(
    data: ChartData?,
    vp: ChartViewport,
    style: PriceStyle,
    modifier: Modifier = Modifier,
    tool: DrawTool? = null,
    onDrawn: (DrawTool, List<Pair<Long, Double>>) -> Unit = { _, _ -> },
    onNeedHistory: () -> Unit = {},
) {
    val density = LocalDensity.current
    // Re-create the painter only when density or font scale change.
    val painter = remember(density.density, density.fontScale) { ChartPainter(density.density, density.fontScale) }

    // Chart palette follows the Compose theme (light/dark aware).
    val dark = MaterialTheme.colorScheme.background.red < 0.5f
    val up = Tz.colors.up.toArgb(); val down = Tz.colors.down.toArgb()
    val muted = Tz.colors.muted.toArgb(); val hair = Tz.colors.hairline.toArgb()
    val bg = MaterialTheme.colorScheme.background.toArgb(); val fg = MaterialTheme.colorScheme.onBackground.toArgb()
    // The colors are compared as ARGB ints, so the palette is rebuilt only when one of them
    // actually changes.
    val pal = remember(dark, up, down, muted, hair, bg, fg) {
        ChartPalette(
            bg,
            if (dark) 0xFF1C1C1F.toInt() else 0xFFEDEDF0.toInt(),
            muted,
            up,
            down,
            if (dark) 0xFF9AA0AD.toInt() else 0xFF6E6E73.toInt(),
            if (dark) 0xFFECECEE.toInt() else 0xFF1C1C1F.toInt(),
            if (dark) 0xFF0A0A0B.toInt() else 0xFFFFFFFF.toInt(),
            fg,
        )
    }

    // Re-seed the viewport whenever the data object changes.
    val defaultSpacing = density.density * 7f
    // The check uses identity, so an equal but new ChartData object still re-seeds the viewport.
    // Recomposing with the same object does not.
    if (data != null && vp.lastData !== data) vp.onData(data, defaultSpacing)

    // The gesture blocks are keyed on Unit and never restart. Reading `tool` or the callbacks
    // directly inside them would keep the value from the first composition.
    val toolNow = rememberUpdated(tool)
    val drawnNow = rememberUpdated(onDrawn)
    val needHistoryNow = rememberUpdated(onNeedHistory)

    Box(modifier) {
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .semantics {
                    contentDescription = data?.let { describe(it) } ?: "Chart loading"
                }
                .pointerInput(Unit) {
                    // A crossX of -1 means the crosshair is hidden. Any value of zero or more
                    // means it is showing.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        // While the crosshair is showing, only a pinch moves the chart.
                        if (vp.crossX >= 0f && zoom == 1f) return@detectTransformGestures
                        // Zoom is applied before pan, anchored on the pinch centroid.
                        if (zoom != 1f) vp.zoom(zoom, centroid.x)
                        vp.pan(pan.x)
                        // Near the start of the loaded bars: ask for older history.
                        if (vp.left < 30.0) needHistoryNow.value()
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures(
                        // Double-tap jumps back to the latest bar.
                        onDoubleTap = { vp.live() },
                        // Long-press shows the crosshair.
                        onLongPress = { o -> vp.crossX = o.x; vp.crossY = o.y },
                        // With a tool armed a tap adds an anchor point; otherwise it hides the crosshair.
                        onTap = { o ->
                            val t = toolNow.value
                            val d = vp.lastData
                            if (t != null && d != null) {
                                vp.pending.add(painter.indexAt(o.x, vp) to painter.priceAt(o.y))
                                // The check is `>=` rather than `==`, so switching to a tool that
                                // needs fewer points than are already pending still completes it
                                // on the next tap.
                                if (vp.pending.size >= t.points) {
                                    // Points are held as bar indices while pending and are turned
                                    // into bar times only once the drawing is complete.
                                    val pts = vp.pending.map { (i, px) -> d.bars.timeAt(i) to px }
                                    // Pending is cleared before the callback, so anything it arms
                                    // starts with no leftover points.
                                    vp.pending.clear()
                                    drawnNow.value(t, pts)
                                }
                            } else vp.crossX = -1f
                        },
                    )
                }
                .pointerInput(Unit) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = { o -> vp.crossX = o.x; vp.crossY = o.y },
                        onDrag = { ch, _ -> vp.crossX = ch.position.x; vp.crossY = ch.position.y; ch.consume() },
                    )
                },
            onDraw = {
                // Read the viewport state so the canvas redraws when it changes.
                vp.right; vp.spacing; vp.crossX; vp.crossY; vp.tick; vp.pending.size
                painter.draw(drawContext.canvas.nativeCanvas, size.width, size.height, data, vp, style, pal)
            },
        )
        // The canvas is still drawn with null data, and this text overlays it.
        if (data == null) {
            Text("Loading chart\u2026", Modifier.align(Alignment.Center), color = Tz.colors.muted)
        }
        if (tool != null) {
            // For example, a 2-point tool with 1 point pending reads "tap 1 point".
            Text(
                "${tool.label}: tap ${tool.points - vp.pending.size} point${if (tool.points - vp.pending.size == 1) "" else "s"}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/** Always hold the latest value of [v] for gesture handlers, without restarting them on change. */
@Composable
private fun <T> rememberUpdated(v: T): State<T> {
    // The state is created once and overwritten on every recomposition. The handlers therefore
    // read the newest value through the same State object.
    val s = remember { mutableStateOf(v) }; s.value = v; return s
}

/** A spoken summary of the chart for accessibility. */
fun describe(d: ChartData): String {
    val b = d.bars
    // Returning early here keeps b.c[b.n - 1] from indexing at -1.
    if (b.n == 0) return "Chart, no data"
    val last = b.c[b.n - 1]
    val studies = d.models.map { it.title }.filter { it.isNotEmpty() }.distinct()
    // "EXCH:SYM" becomes "SYM". A symbol with no colon is kept whole.
    val sym = d.sym.substringAfter(':')
    // With Locale.US and 2 decimals, 12345.678 becomes "12,345.68".
    val lastTxt = String.format(Locale.US, "%,.${d.decimals}f", last)
    val indTxt = if (studies.isEmpty()) "" else ". Indicators: ${studies.joinToString(", ")}"
    return "Chart $sym, ${b.n} bars, last $lastTxt$indTxt. Pinch to zoom, drag to pan, long-press for the crosshair, double-tap for the latest bar."
}
