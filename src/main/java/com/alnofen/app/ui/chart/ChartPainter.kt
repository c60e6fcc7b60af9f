/*
 * Renders a trading chart onto one Android Canvas from a ChartData snapshot and a ChartViewport:
 * price bars, volume, study output, user drawings, axes, crosshair and legends. draw finds the
 * visible bar range and splits the height into a price pane plus sub-panes. It then collects each
 * pane's value range and paints the panes layer by layer. Vertical mapping is shared state:
 * usePane loads one pane's range and pixel bounds into pMin/pMax/logicalTop/logicalBot, and yP and
 * every helper that places values read whichever pane was loaded last. The Paint, Path and RectF
 * fields are mutated and reused by every helper, and price and time strings are memoized in maps
 * that setFormats clears when decimals or zone change.
 */
package com.alnofen.app.ui.chart

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.alnofen.app.data.Bars
import com.alnofen.app.data.ChartData
import com.alnofen.app.data.Drawing
import com.alnofen.app.data.Model
import com.alnofen.app.data.Series
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The whole chart, drawn on a single Canvas in one pass. Paths, paints and formatters are
 * reused across frames.
 */
class ChartPainter(private val density: Float, private val fontScale: Float) {

    // Per-frame geometry, set in draw.
    var plotR = 0f; private set           // right edge of the plot (left of the price scale)
    /**
     * Pixel bounds of pane 0 for the current frame; volume, tables, last-price checks and drawings
     * that span the pane height use these rather than the shared pane state.
     */
    var priceTop = 0f; private set        // pane 0 geometry — legends anchor here
    var priceBot = 0f; private set

    /**
     * Full pixel bounds of the pane last loaded by usePane; gridAndAxis converts them to prices to
     * find how far the grid must reach.
     */
    private var curTop = 0f; private var curBot = 1f
    /**
     * Height reserved at the top of the price pane for the OHLC and study legend rows; draw sets
     * it before usePane(0) so price mapping starts below the legends.
     */
    private var legendH = 0f
    /**
     * Value range of the pane last loaded by usePane; pMax maps to logicalTop and pMin to
     * logicalBot.
     */
    private var pMin = 0.0
    private var pMax = 1.0
    /**
     * Pixel rows where pMax and pMin land; kept inside curTop..curBot by usePane's padding so
     * extremes never touch the pane edges.
     */
    private var logicalTop = 0f
    private var logicalBot = 1f

    /**
     * dp scales density-independent units to pixels; sp also applies the user font scale and is
     * used only for text sizes.
     */
    private fun dp(v: Float) = v * density
    private fun sp(v: Float) = v * density * fontScale

    /**
     * Maps a bar index, fractional allowed, to x: vp.right sits at plotR and each bar to the left
     * moves one spacing. Example: right=100, spacing=10, plotR=900, i=97 gives 900-30=870.
     */
    fun xOf(i: Double, vp: ChartViewport) = (plotR - (vp.right - i) * vp.spacing).toFloat()
    /**
     * Inverse of xOf, so x=870 with the same viewport gives index 97.0; callers round it to snap
     * to a bar.
     */
    fun indexAt(x: Float, vp: ChartViewport): Double = vp.right - (plotR - x) / vp.spacing
    /**
     * Linear price-to-y map for the loaded pane. Example: pMin=100, pMax=200, logicalTop=50,
     * logicalBot=250, p=150 gives 150. draw widens flat ranges by ±1, so pMax-pMin is never zero
     * here.
     */
    private fun yP(p: Double) = (logicalTop + (pMax - p) / (pMax - pMin) * (logicalBot - logicalTop)).toFloat()
    /**
     * Inverse of yP; for y outside the logical band it extrapolates past pMin/pMax, which
     * gridAndAxis relies on to fill the pane's padding with grid lines.
     */
    fun priceAt(y: Float) = pMax - ((y - logicalTop) / (logicalBot - logicalTop)) * (pMax - pMin)

    /**
     * Shared paints: each helper overwrites colour, width and style before use, and any helper
     * that sets a pathEffect resets it to null afterwards so the next helper starts with a solid
     * line.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.BUTT
    }
    /**
     * text is left at 11sp between helpers; helpers that shrink or grow it for their own labels
     * restore 11sp when done, and legendH is measured at 11sp.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(11f); fontFeatureSettings = "" }
    private val bold = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(11f); typeface = Typeface.DEFAULT_BOLD; fontFeatureSettings = "" }
    /**
     * path is scratch for almost every helper; path2 holds the closed area fill in priceSeries so
     * path can still be stroked as the outline.
     */
    private val path = Path()
    private val path2 = Path()
    private val rect = RectF()
    /**
     * Dash patterns are scaled by density once at construction; effect() picks between them by
     * style name.
     */
    private val dashed = DashPathEffect(floatArrayOf(dp(6f), dp(4f)), 0f)
    private val dotted = DashPathEffect(floatArrayOf(1.5f * density, 3f * density), 0f)
    /**
     * Reused metrics holder; its values belong to whichever paint last called getFontMetrics, so
     * helpers refill it before centring text.
     */
    private val fm = Paint.FontMetrics()

    // Pane layout and per-pane y-ranges, reused every frame.
    private val panes = ArrayList<String>(4)
    /**
     * Per-pane pixel bounds and value ranges, indexed by the pane's position in panes; slot 0 is
     * always the price pane.
     */
    private val paneTop = FloatArray(MAX_PANES)
    private val paneBot = FloatArray(MAX_PANES)
    private val paneMin = DoubleArray(MAX_PANES)
    private val paneMax = DoubleArray(MAX_PANES)
    /**
     * Per-bar colour overrides gathered each frame from price-pane models, in model order.
     */
    private val barColorLists = ArrayList<IntArray>(4)
    /**
     * Table position string to model index * 1000 + table index, rebuilt on every tables() call.
     */
    private val tablePos = HashMap<String, Int>()

    // Caches of formatted price and time strings.
    private val priceCache = HashMap<Long, String>()
    /**
     * Starts at -1 so the first setFormats call always builds priceFmt.
     */
    private var priceDecimals = -1
    private var priceFmt = ""

    private val timeCache = HashMap<Long, String>()
    /**
     * Zone id last applied by setFormats; a different d.tz triggers a zone rebuild and a
     * time-cache flush.
     */
    private var timeZoneId = ""
    private var zone: ZoneId = ZoneId.systemDefault()
    private var tz: TimeZone = TimeZone.getDefault()
    private val hhmm = DateTimeFormatter.ofPattern("", Locale.US)
    private val dayMon = DateTimeFormatter.ofPattern("d MMM", Locale.US)
    private val monYear = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
    private val fullStamp = DateTimeFormatter.ofPattern("", Locale.US)
    private val dayStamp = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US)
    /**
     * Shortened study titles keyed by full title; never cleared.
     */
    private val titleCache = HashMap<String, String>()

    /**
     * Paints one frame. Order matters: the geometry and pane ranges are built first, then grids
     * under everything, then the price pane, sub-panes, time axis and the overlays on top. An
     * empty or null data set still gets the background.
     */
    fun draw(cv: Canvas, w: Float, h: Float, d: ChartData?, vp: ChartViewport, style: PriceStyle, pal: ChartPalette) {
        // Clips to the view so nothing painted later, including the extended drawing lines, leaves
        // the canvas bounds.
        cv.clipRect(0f, 0f, w, h)
        fill.color = pal.bg
        cv.drawRect(0f, 0f, w, h, fill)
        if (d == null || d.n == 0) return
        val b = d.bars
        setFormats(d)

        // The price axis width is sized from the last bar's larger absolute high/low with 10%
        // headroom, so labels near the current price fit; it is never narrower than 48dp.
        val priceNow = max(abs(b.h[b.n - 1]), abs(b.l[b.n - 1]))
        val axisW = max(dp(48f), text.measureText(price(priceNow * 1.1)) + dp(16f))
        val timeH = dp(24f)
        plotR = w - axisW
        // The plot width and zoom limits are written back into the viewport so its own spacing
        // clamps use this frame's layout; a non-positive spacing stops drawing after the
        // background.
        vp.plotW = plotR
        vp.minSpacing = dp(1.5f)
        vp.maxSpacing = dp(48f)
        if (vp.spacing <= 0f) return

        // Visible bar range, clamped to real bars. Example: left=-3.4, right=20.2, n=15 gives
        // i0=0, i1=14; a viewport wholly past the data gives i1 < i0 and nothing more is drawn.
        val i0 = max(0, floor(vp.left).toInt())
        val i1 = min(b.n - 1, ceil(vp.right).toInt())
        if (i1 < i0) return

        // ---- panes ----
        panes.clear()
        // Pane list: price first, then each distinct pane name of drawable non-price models in
        // model order, capped at MAX_PANES; models whose pane did not fit are skipped wherever
        // panes.indexOf is used.
        panes.add("price")
        for (m in d.models) if (!m.inPrice && m.drawable && m.pane !in panes && panes.size < MAX_PANES) panes.add(m.pane)
        val subCount = panes.size - 1
        val avail = h - timeH
        // Each sub-pane gets min(112dp, 45% of the available height / count). Example:
        // avail=800px, density 2, two sub-panes gives min(224, 180)=180px each, so the price pane
        // spans 0..440.
        val paneH = if (subCount == 0) 0f else min(dp(112f), avail * 0.45f / subCount)
        paneTop[0] = 0f; paneBot[0] = avail - subCount * paneH
        for (k in 1..subCount) { paneTop[k] = paneBot[0] + (k - 1) * paneH; paneBot[k] = paneTop[k] + paneH }
        priceTop = paneTop[0]; priceBot = paneBot[0]

        // Legend rows: one OHLC row, up to LEGEND_ROWS study rows, plus one "+N more" row when
        // studies exceed that. Example: five price studies give 1+2+1=4 rows.
        val rows = d.models.count { it.inPrice && (it.drawable || it.layer) }.let { min(it, LEGEND_ROWS) + 1 + if (it > LEGEND_ROWS) 1 else 0 }
        text.textSize = sp(11f); text.getFontMetrics(fm)
        legendH = dp(6f) + rows * (fm.descent - fm.ascent + dp(4f))

        // ---- y-ranges ----
        for (k in 0 until panes.size) { paneMin[k] = Double.POSITIVE_INFINITY; paneMax[k] = Double.NEGATIVE_INFINITY }
        for (i in i0..i1) {
            // Line and area styles plot only closes, so only closes set the price range; candles
            // and bars use lows and highs.
            val lo = if (style == PriceStyle.LINE || style == PriceStyle.AREA) b.c[i] else b.l[i]
            val hi = if (style == PriceStyle.LINE || style == PriceStyle.AREA) b.c[i] else b.h[i]
            if (lo < paneMin[0]) paneMin[0] = lo
            if (hi > paneMax[0]) paneMax[0] = hi
        }
        for (m in d.models) {
            // k is the position of the model's pane in panes; models on panes that did not make
            // the list add nothing to any range.
            val k = panes.indexOf(m.pane); if (k < 0) continue
            // Hidden series and marker series do not widen the range.
            for (s in m.series) if (!s.hidden && s.kind != "markers") scaleSeries(s, i0, i1, k)
            // Reference lines widen the range — except in the price pane, where they would push
            // candles out of view sitting far from price.
            if (k > 0) for (pl in m.priceLines) if (!pl.price.isNaN()) {
                // Only sub-panes widen for reference lines, per the comment above.
                paneMin[k] = min(paneMin[k], pl.price); paneMax[k] = max(paneMax[k], pl.price)
            }
        }
        for (k in 0 until panes.size) {
            // A pane with no finite values falls back to 0..1; a flat range is widened by ±1 so yP
            // never divides by zero. Example: all values 5 gives 4..6.
            if (paneMin[k] > paneMax[k]) { paneMin[k] = 0.0; paneMax[k] = 1.0 }
            if (paneMax[k] - paneMin[k] < 1e-9) { paneMin[k] -= 1; paneMax[k] += 1 }
        }

        // grid and price axis for every pane, with a divider above each sub-pane
        for (k in 0 until panes.size) {
            // The price pane passes the volume flag so its bottom padding matches the pass that
            // draws the bars.
            usePane(k, if (k == 0) d.volume else false)
            gridAndAxis(cv, pal)
            if (k > 0) {
                stroke.color = pal.grid; stroke.strokeWidth = dp(1f); stroke.pathEffect = null
                cv.drawLine(0f, paneTop[k], w, paneTop[k], stroke)
            }
        }
        // The loop above left the last pane loaded; price-pane drawing needs pane 0's mapping
        // back.
        usePane(0, d.volume)

        // ---- pane 0 body: background → volume → studies → price series ----
        cv.save(); cv.clipRect(0f, priceTop, plotR, priceBot)
        for (m in d.models) if (m.inPrice) backgrounds(cv, m, vp, priceTop, priceBot)
        if (d.volume) volume(cv, b, vp, i0, i1, pal)
        for (m in d.models) if (m.inPrice) modelBody(cv, d, m, vp, i0, i1, pal)
        // Collect per-bar colour overrides from the price-pane models
        barColorLists.clear()
        // Only colour arrays with one entry per bar are kept, so candleColor can index them by bar
        // without a bounds check.
        for (m in d.models) if (m.inPrice) m.barColors?.takeIf { it.size == b.n }?.let { barColorLists.add(it) }
        priceSeries(cv, b, vp, i0, i1, style, pal)
        for (m in d.models) if (m.inPrice) modelObjects(cv, d, m, vp, pal)
        for (dr in d.drawings) if (dr.pane == "price") drawing(cv, b, dr, vp)
        pendingAnchors(cv, vp, pal)
        // The dotted last-price line is drawn inside the clip; the tag is drawn after restore
        // because it sits on the axis strip right of plotR.
        lastPrice(cv, b, pal, w, line = true)
        cv.restore()
        lastPrice(cv, b, pal, w, line = false)
        // Reference lines of price-pane models get value tags on the axis, outside the plot clip.
        for (m in d.models) if (m.inPrice) for (pl in m.priceLines) axisTag(cv, pl.price, pl.color, w)
        // Tables are drawn unclipped, after the price pane's clip is gone.
        tables(cv, d, pal)

        // ---- sub panes ----
        for (k in 1..subCount) {
            usePane(k, false)
            cv.save(); cv.clipRect(0f, paneTop[k], plotR, paneBot[k])
            for (m in d.models) if (m.pane == panes[k]) {
                backgrounds(cv, m, vp, paneTop[k], paneBot[k])
                modelBody(cv, d, m, vp, i0, i1, pal)
                modelObjects(cv, d, m, vp, pal)
            }
            cv.restore()
        }

        // Time axis, crosshair and legends come last so they overlay all panes; the crosshair
        // leaves pane 0 loaded for legends.
        timeAxis(cv, b, vp, i0, i1, pal, h - timeH)
        crosshair(cv, d, vp, pal, w, h - timeH)
        legends(cv, d, vp, pal)

        // hairline between bars and the time strip
        stroke.color = pal.grid; stroke.strokeWidth = dp(1f); stroke.pathEffect = null
        // Separates the bar area from the time strip below it.
        cv.drawLine(0f, h - timeH, w, h - timeH, stroke)
    }

    // ---------- y-range ----------

    private fun scaleSeries(s: Series, i0: Int, i1: Int, k: Int) {
        // Series shorter than i1+1 are skipped; modelBody skips the same series, so the range only
        // reflects what is drawn.
        val v = s.values
        if (v.size <= i1) return
        for (i in i0..i1) {
            val x = v[i]; if (x.isNaN()) continue
            if (x < paneMin[k]) paneMin[k] = x
            if (x > paneMax[k]) paneMax[k] = x
        }
        // Histograms and columns also include their base value so bars keep their baseline in
        // view. Example: values 2..5 with base 0 give a range of 0..5.
        if (s.kind == "histogram" || s.kind == "columns") {
            paneMin[k] = min(paneMin[k], s.base); paneMax[k] = max(paneMax[k], s.base)
        }
    }

    /**
     * Loads pane k's value range and pixel bounds into the shared mapping fields read by yP and
     * priceAt.
     */
    private fun usePane(k: Int, vol: Boolean) {
        val top = paneTop[k]; val bot = paneBot[k]
        val h = bot - top
        pMin = paneMin[k]; pMax = paneMax[k]
        curTop = top; curBot = bot
        // price pane leaves room for the legends and the volume band; sub-panes get a small pad
        logicalTop = top + (if (k == 0) legendH + dp(8f) else dp(20f))
        // With volume on, the price pane keeps 20% of its height free at the bottom; volume bars
        // use at most 18%, so they stay under the price data. Example: a 440px pane gets
        // logicalBot = 440 - 88 = 352.
        logicalBot = bot - (if (k == 0) (if (vol) 0.20f else 0.06f) * h else dp(6f))
    }

    // ---------- grid & axes ----------

    private fun niceStep(range: Double, count: Int): Double {
        val raw = range / max(1, count)
        val mag = 10.0.pow(floor(log10(raw)))
        val f = raw / mag
        val nice = when { f <= 1.0 -> 1.0; f <= 2.0 -> 2.0; f <= 2.5 -> 2.5; f <= 5.0 -> 5.0; else -> 10.0 }
        return nice * mag
    }

    private fun gridAndAxis(cv: Canvas, pal: ChartPalette) {
        val span = logicalBot - logicalTop
        if (span <= 0f) return
        // The grid covers the pane's full pixel height, including padding, by converting its edges
        // to prices.
        val lo = priceAt(curBot); val hi = priceAt(curTop)
        // About one line per 40dp, never fewer than two.
        val step = niceStep(hi - lo, max(2, (span / dp(40f)).toInt()))
        // The first line sits at the first multiple of step at or above the bottom price; safety
        // caps the loop at 40 lines.
        var p = ceil(lo / step) * step
        stroke.color = pal.grid; stroke.strokeWidth = dp(1f); stroke.pathEffect = null
        text.color = pal.text
        text.textAlign = Paint.Align.LEFT
        text.getFontMetrics(fm)
        var safety = 0
        while (p <= hi && safety++ < 40) {
            val y = yP(p)
            // Lines within 8dp of the top or 4dp of the bottom are skipped so labels do not
            // collide with the pane divider or the time strip.
            if (y > curTop + dp(8f) && y < curBot - dp(4f)) {
                cv.drawLine(0f, y, plotR, y, stroke)
                // Subtracting half of ascent+descent centres the label vertically on the line.
                cv.drawText(price(p), plotR + dp(8f), y - (fm.ascent + fm.descent) / 2f, text)
            }
            p += step
        }
    }

    // ---------- volume ----------

    private fun volume(cv: Canvas, b: Bars, vp: ChartViewport, i0: Int, i1: Int, pal: ChartPalette) {
        // Volume is scaled to the largest visible bar; with no positive volume in view, nothing is
        // drawn.
        var mx = 0.0
        for (i in i0..i1) if (b.v[i] > mx) mx = b.v[i]
        if (mx <= 0.0) return
        // The tallest bar is 18% of the price pane, inside the 20% band usePane leaves free when
        // volume is on.
        val h = (priceBot - priceTop) * 0.18f
        val bw = max(1f, vp.spacing * 0.7f)
        for (i in i0..i1) {
            val x = xOf(i.toDouble(), vp)
            val top = priceBot - (b.v[i] / mx * h).toFloat()
            // The bar colour follows the candle direction at 35% alpha.
            fill.color = withAlpha(if (b.c[i] >= b.o[i]) pal.up else pal.down, 0.35f)
            cv.drawRect(x - bw / 2, top, x + bw / 2, priceBot, fill)
        }
    }

    // ---------- price ----------

    private fun candleColor(i: Int, up: Boolean, pal: ChartPalette): Int {
        // Later studies win
        for (k in barColorLists.indices.reversed()) {
            val c = barColorLists[k][i]
            if (c != 0) return c
        }
        return if (up) pal.up else pal.down
    }

    /**
     * Draws the main price series in the chosen style; the candle and bar colours can be
     * overridden through candleColor.
     */
    private fun priceSeries(cv: Canvas, b: Bars, vp: ChartViewport, i0: Int, i1: Int, style: PriceStyle, pal: ChartPalette) {
        stroke.pathEffect = null
        when (style) {
            PriceStyle.CANDLES, PriceStyle.BARS -> {
                // Bodies take 70% of the bar spacing; below 3px only the wick is drawn.
                val bw = vp.spacing * 0.7f
                stroke.strokeWidth = max(1f, dp(1f))
                for (i in i0..i1) {
                    val x = xOf(i.toDouble(), vp)
                    val up = b.c[i] >= b.o[i]
                    val col = candleColor(i, up, pal)
                    val yo = yP(b.o[i]); val yc = yP(b.c[i]); val yh = yP(b.h[i]); val yl = yP(b.l[i])
                    stroke.color = col
                    if (style == PriceStyle.CANDLES) {
                        cv.drawLine(x, yh, x, yl, stroke)
                        if (bw >= 3f) {
                            fill.color = col
                            // A body is at least 1px tall, so a bar whose open equals its close
                            // still shows.
                            val top = min(yo, yc); val bot = max(max(yo, yc), top + 1f)
                            cv.drawRect(x - bw / 2, top, x + bw / 2, bot, fill)
                        }
                    } else {
                        cv.drawLine(x, yh, x, yl, stroke)
                        // OHLC bars: an open tick to the left and a close tick to the right, each
                        // half the body width and at least 1px.
                        val tw = max(1f, bw / 2)
                        cv.drawLine(x - tw, yo, x, yo, stroke)
                        cv.drawLine(x, yc, x + tw, yc, stroke)
                    }
                }
            }
            PriceStyle.LINE, PriceStyle.AREA -> {
                // Line and area colour compares the last close with the first visible close, so
                // the colour reflects the change across the visible range.
                val col = if (b.c[b.n - 1] >= b.c[max(0, i0)]) pal.up else pal.down
                path.reset()
                for (i in i0..i1) {
                    val x = xOf(i.toDouble(), vp); val y = yP(b.c[i])
                    if (i == i0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                if (style == PriceStyle.AREA) {
                    // The area fill is a copy of the line path closed down to the pane bottom,
                    // drawn first so the stroke lies on top.
                    path2.set(path)
                    path2.lineTo(xOf(i1.toDouble(), vp), priceBot)
                    path2.lineTo(xOf(i0.toDouble(), vp), priceBot); path2.close()
                    fill.color = withAlpha(col, 0.16f)
                    cv.drawPath(path2, fill)
                }
                stroke.color = col; stroke.strokeWidth = dp(1.6f)
                cv.drawPath(path, stroke)
            }
        }
    }

    /**
     * Draws either the dotted last-close line across the plot or its axis tag, chosen by line;
     * both are skipped when the last close is outside the price pane.
     */
    private fun lastPrice(cv: Canvas, b: Bars, pal: ChartPalette, w: Float, line: Boolean) {
        val last = b.c[b.n - 1]
        val y = yP(last)
        if (y < priceTop || y > priceBot) return
        // The colour compares the last close with the same bar's open; a single bar counts as up.
        val col = if (b.n < 2 || last >= b.o[b.n - 1]) pal.up else pal.down
        if (line) {
            stroke.color = withAlpha(col, 0.7f); stroke.strokeWidth = dp(1f); stroke.pathEffect = dotted
            cv.drawLine(0f, y, plotR, y, stroke); stroke.pathEffect = null
        } else tag(cv, price(last), y, pal.tagBg, pal.tagText, w)
    }

    /**
     * Skips tags within 8dp of the pane edges; the background is forced opaque and the text is
     * dark on light colours (luminance above 0.55), white otherwise.
     */
    private fun axisTag(cv: Canvas, p: Double, color: Int, w: Float) {
        if (p.isNaN() || color == 0) return
        val y = yP(p)
        if (y < priceTop + dp(8f) || y > priceBot - dp(8f)) return
        tag(cv, price(p), y, opaque(color), if (luminance(color) > 0.55) 0xFF0A0A0B.toInt() else 0xFFFFFFFF.toInt(), w)
    }

    /**
     * Rounded tag on the axis strip from plotR+2dp to w-2dp, centred on y, with height equal to
     * the text height plus 6dp.
     */
    private fun tag(cv: Canvas, s: String, y: Float, bg: Int, fg: Int, w: Float) {
        bold.textAlign = Paint.Align.LEFT
        bold.getFontMetrics(fm)
        val th = fm.descent - fm.ascent + dp(6f)
        rect.set(plotR + dp(2f), y - th / 2, w - dp(2f), y + th / 2)
        fill.color = bg
        cv.drawRoundRect(rect, dp(4f), dp(4f), fill)
        bold.color = fg
        cv.drawText(s, plotR + dp(6f), y - (fm.ascent + fm.descent) / 2f, bold)
    }

    // ---------- studies ----------

    private fun backgrounds(cv: Canvas, m: Model, vp: ChartViewport, top: Float, bot: Float) {
        // Skipped when the colour is 0 or the start is negative; a negative end means the span
        // covers a single bar.
        for (g in m.backgrounds) {
            if (g.color == 0 || g.from < 0) continue
            val to = if (g.to < 0) g.from else g.to
            val x0 = xOf(g.from - 0.5, vp); val x1 = xOf(to - 0.5, vp)
            // Spans entirely outside the plot are skipped.
            if (x1 < 0f || x0 > plotR) continue
            fill.color = g.color
            cv.drawRect(x0, top, max(x1, x0 + vp.spacing), bot, fill)
        }
    }

    /**
     * Fills are drawn before the series so lines sit on top; a fill is skipped when either
     * referenced series is missing, too short, or the colour is 0.
     */
    private fun modelBody(cv: Canvas, d: ChartData, m: Model, vp: ChartViewport, i0: Int, i1: Int, pal: ChartPalette) {
        for (f in m.fills) {
            val a = m.series.getOrNull(f.a) ?: continue
            val c = m.series.getOrNull(f.b) ?: continue
            if (f.color == 0 || a.values.size <= i1 || c.values.size <= i1) continue
            fillBetween(cv, a.values, c.values, i0, i1, vp, f.color)
        }
        for (s in m.series) {
            if (s.hidden || s.values.size <= i1) continue
            // Draws by series kind. In the histogram branch wideDefault evaluates false, so
            // histograms use the width-limited bar size, while columns always use 70% of spacing.
            // Unknown kinds are drawn as lines.
            when (s.kind) {
                "area" -> { area(cv, s, vp, i0, i1); line(cv, s, vp, i0, i1, step = false) }
                "step" -> line(cv, s, vp, i0, i1, step = true)
                "columns" -> columns(cv, s, vp, i0, i1, wideDefault = true)
                "histogram" -> columns(cv, s, vp, i0, i1, wideDefault = s.kind == "columns")
                "circles" -> dots(cv, s, vp, i0, i1, cross = false)
                "cross" -> dots(cv, s, vp, i0, i1, cross = true)
                "markers" -> markers(cv, d.bars, s, vp, i0, i1)
                "candle", "bar" -> { /* not drawn */ }
                else -> line(cv, s, vp, i0, i1, step = false)
            }
        }
        // Reference lines span the whole plot width; titles are drawn only for price-pane models.
        for (pl in m.priceLines) {
            if (pl.price.isNaN()) continue
            val y = yP(pl.price)
            stroke.color = if (pl.color != 0) pl.color else pal.text
            stroke.strokeWidth = dp(pl.width); stroke.pathEffect = effect(pl.style)
            cv.drawLine(0f, y, plotR, y, stroke); stroke.pathEffect = null
            if (m.inPrice && pl.title.isNotEmpty()) {
                text.color = stroke.color; text.textAlign = Paint.Align.LEFT; text.textSize = sp(10f)
                // The title sits just above its line at 10sp, then the text size goes back to
                // 11sp.
                cv.drawText(pl.title, dp(8f), y - dp(4f), text); text.textSize = sp(11f)
            }
        }
    }

    /** Dash effect for a line style name: dashed, dotted or solid (null). */
    private fun effect(style: String): DashPathEffect? = when {
        // Checked in this order, so a style naming both dash and dot gets the dashed pattern.
        style.contains("dash") -> dashed
        style.contains("dot") -> dotted
        else -> null
    }

    /**
     * Draws a series as a polyline, stepped or straight, either as one path or per-segment
     * coloured lines when colours are given.
     */
    private fun line(cv: Canvas, s: Series, vp: ChartViewport, i0: Int, i1: Int, step: Boolean) {
        val v = s.values; val cols = s.colors
        stroke.strokeWidth = dp(max(1f, s.width)); stroke.pathEffect = effect(s.style)
        // The range reaches one bar past each side so segments run to the clip edge instead of
        // stopping at the edge bar.
        val a = max(0, i0 - 1); val z = min(v.size - 1, i1 + 1)
        if (cols == null) {
            // A missing or fully transparent colour draws nothing.
            if (s.color == 0 || alpha(s.color) == 0) { stroke.pathEffect = null; return }
            // Split on NaNs (plot breaks)
            path.reset()
            var pen = false
            for (i in a..z) {
                val y0 = v[i]
                // A NaN lifts the pen, so gaps in the data become breaks in the line.
                if (y0.isNaN()) { pen = false; continue }
                val x = xOf(i.toDouble(), vp); val y = yP(y0)
                if (!pen) { path.moveTo(x, y); pen = true }
                else {
                    // Step mode first moves horizontally at the previous value, then vertically to
                    // the new one.
                    if (step) path.lineTo(x, yP(v[i - 1]))
                    path.lineTo(x, y)
                }
            }
            stroke.color = s.color; cv.drawPath(path, stroke)
        } else {
            // Colour per segment — one drawLine per bar
            for (i in a + 1..z) {
                val p0 = v[i - 1]; val p1 = v[i]
                if (p0.isNaN() || p1.isNaN()) continue
                // Each segment takes the colour at its right-hand bar, falling back to the series
                // colour when that entry is 0.
                val c = if (cols[i] != 0) cols[i] else s.color
                if (c == 0 || alpha(c) == 0) continue
                stroke.color = c
                val x0 = xOf(i - 1.0, vp); val x1 = xOf(i.toDouble(), vp)
                if (step) {
                    cv.drawLine(x0, yP(p0), x1, yP(p0), stroke)
                    cv.drawLine(x1, yP(p0), x1, yP(p1), stroke)
                } else cv.drawLine(x0, yP(p0), x1, yP(p1), stroke)
            }
        }
        stroke.pathEffect = null
    }

    /**
     * Fills under a series down to logicalBot, the bottom of the mapped band rather than a zero
     * value, as one closed shape per run of non-NaN values.
     */
    private fun area(cv: Canvas, s: Series, vp: ChartViewport, i0: Int, i1: Int) {
        val v = s.values
        var start = -1
        val base = logicalBot
        path.reset()
        // The loop runs one step past i1 so the final run is closed. Example: a NaN at 5 in 3..8
        // gives shapes for 3..4 and 6..8.
        for (i in i0..i1 + 1) {
            val ok = i <= i1 && i < v.size && !v[i].isNaN()
            if (ok && start < 0) { start = i; path.moveTo(xOf(i.toDouble(), vp), base); path.lineTo(xOf(i.toDouble(), vp), yP(v[i])) }
            else if (ok) path.lineTo(xOf(i.toDouble(), vp), yP(v[i]))
            else if (start >= 0) { path.lineTo(xOf(i - 1.0, vp), base); path.close(); start = -1 }
        }
        fill.color = withAlpha(s.color, 0.18f)
        cv.drawPath(path, fill)
    }

    private fun columns(cv: Canvas, s: Series, vp: ChartViewport, i0: Int, i1: Int, wideDefault: Boolean) {
        val v = s.values
        // Bars grow from the pixel row of the series base, up or down.
        val y0 = yP(s.base)
        val bw = if (wideDefault) max(1f, vp.spacing * 0.7f) else max(1f, min(dp(s.width), vp.spacing * 0.7f))
        for (i in i0..i1) {
            val x = v[i]; if (x.isNaN()) continue
            val c = s.colors?.let { if (it[i] != 0) it[i] else s.color } ?: s.color
            if (c == 0) continue
            fill.color = c
            val xx = xOf(i.toDouble(), vp); val y = yP(x)
            // The rectangle spans between the value and the base and is at least 1px tall.
            cv.drawRect(xx - bw / 2, min(y, y0), xx + bw / 2, max(max(y, y0), min(y, y0) + 1f), fill)
        }
    }

    private fun dots(cv: Canvas, s: Series, vp: ChartViewport, i0: Int, i1: Int, cross: Boolean) {
        // Radius is 30% of spacing, clamped to 1.5dp..3dp. Example: spacing 8px at density 2 gives
        // 2.4px, raised to 3px.
        val r = max(dp(1.5f), min(dp(3f), vp.spacing * 0.30f))
        stroke.strokeWidth = dp(1.2f)
        for (i in i0..i1) {
            val x = s.values[i]; if (x.isNaN()) continue
            val c = s.colors?.let { if (it[i] != 0) it[i] else s.color } ?: s.color
            val xx = xOf(i.toDouble(), vp); val y = yP(x)
            if (cross) {
                stroke.color = c
                cv.drawLine(xx - r, y, xx + r, y, stroke)
                cv.drawLine(xx, y - r, xx, y + r, stroke)
            } else { fill.color = c; cv.drawCircle(xx, y, r, fill) }
        }
    }

    /**
     * Shades between two series over each run where both are defined: along a forward, then back
     * along c, closed. Example: a NaN at index 4 in 0..9 gives two polygons, 0..3 and 5..9.
     */
    private fun fillBetween(cv: Canvas, a: DoubleArray, c: DoubleArray, i0: Int, i1: Int, vp: ChartViewport, color: Int) {
        var i = i0
        fill.color = color
        while (i <= i1) {
            while (i <= i1 && (a[i].isNaN() || c[i].isNaN())) i++
            if (i > i1) break
            val s0 = i
            while (i <= i1 && !a[i].isNaN() && !c[i].isNaN()) i++
            val e = i - 1
            path.reset()
            for (k in s0..e) { val x = xOf(k.toDouble(), vp); if (k == s0) path.moveTo(x, yP(a[k])) else path.lineTo(x, yP(a[k])) }
            for (k in e downTo s0) path.lineTo(xOf(k.toDouble(), vp), yP(c[k]))
            path.close()
            cv.drawPath(path, fill)
        }
    }

    private fun markers(cv: Canvas, b: Bars, s: Series, vp: ChartViewport, i0: Int, i1: Int) {
        for (mk in s.markers) {
            // Only markers on visible bars are drawn.
            if (mk.i < i0 || mk.i > i1) continue
            val x = xOf(mk.i.toDouble(), vp)
            val sz = shapeSize(mk.size)
            val above = mk.position.startsWith("above")
            // Above markers sit 4dp plus half their size over the bar's high, below markers the
            // same under the low; any other position uses the close.
            val y = when {
                above -> yP(b.h[mk.i]) - dp(4f) - sz / 2
                mk.position.startsWith("below") -> yP(b.l[mk.i]) + dp(4f) + sz / 2
                else -> yP(b.c[mk.i])
            }
            shape(cv, mk.shape.lowercase(Locale.US), x, y, sz, mk.color)
            if (mk.text.isNotEmpty()) {
                text.color = mk.color; text.textAlign = Paint.Align.CENTER
                // The text goes above a marker placed above the bar, and below the shape
                // otherwise.
                cv.drawText(mk.text, x, if (above) y - sz else y + sz + dp(8f), text)
            }
        }
    }

    // ---------- drawings ----------

    private fun modelObjects(cv: Canvas, d: ChartData, m: Model, vp: ChartViewport, pal: ChartPalette) {
        // Each line fill joins the start and end of line a, then the end and start of line b, so
        // two lines running the same way form a quadrilateral that does not cross itself.
        for (lf in m.lineFills) {
            if (lf.color == 0) continue
            path.reset()
            path.moveTo(xOf(lf.a.x1, vp), yP(lf.a.y1)); path.lineTo(xOf(lf.a.x2, vp), yP(lf.a.y2))
            path.lineTo(xOf(lf.b.x2, vp), yP(lf.b.y2)); path.lineTo(xOf(lf.b.x1, vp), yP(lf.b.y1))
            path.close()
            fill.color = lf.color; cv.drawPath(path, fill)
        }
        for (bx in m.boxes) {
            // Boxes with any NaN edge are skipped; extend pushes the left edge to 0 and/or the
            // right edge to plotR.
            if (bx.left.isNaN() || bx.right.isNaN() || bx.top.isNaN() || bx.bottom.isNaN()) continue
            var x0 = xOf(bx.left, vp); var x1 = xOf(bx.right, vp)
            if (bx.extend == "right" || bx.extend == "both") x1 = plotR
            if (bx.extend == "left" || bx.extend == "both") x0 = 0f
            // The rectangle is normalized, so swapped left/right or top/bottom still draw the same
            // box.
            rect.set(min(x0, x1), min(yP(bx.top), yP(bx.bottom)), max(x0, x1), max(yP(bx.top), yP(bx.bottom)))
            if (bx.bg != 0) { fill.color = bx.bg; cv.drawRect(rect, fill) }
            if (bx.border != 0 && bx.borderWidth > 0f) {
                stroke.color = bx.border; stroke.strokeWidth = dp(bx.borderWidth); stroke.pathEffect = effect(bx.borderStyle)
                cv.drawRect(rect, stroke); stroke.pathEffect = null
            }
            if (bx.text.isNotEmpty()) {
                text.color = if (bx.textColor != 0) bx.textColor else pal.legend; text.textSize = sp(10f)
                text.textAlign = when (bx.hAlign) { "left" -> Paint.Align.LEFT; "right" -> Paint.Align.RIGHT; else -> Paint.Align.CENTER }
                val tx = when (bx.hAlign) { "left" -> rect.left + dp(4f); "right" -> rect.right - dp(4f); else -> rect.centerX() }
                text.getFontMetrics(fm)
                // The text baseline keeps the text 2dp inside the top or bottom edge, or centres
                // it vertically.
                val ty = when (bx.vAlign) { "top" -> rect.top - fm.ascent + dp(2f); "bottom" -> rect.bottom - fm.descent - dp(2f); else -> rect.centerY() - (fm.ascent + fm.descent) / 2 }
                cv.drawText(bx.text, tx, ty, text); text.textSize = sp(11f)
            }
        }
        for (l in m.lines) seg(cv, l.x1, l.y1, l.x2, l.y2, l.color, l.width, l.style, l.extend, vp)
        for (p in m.polys) {
            // Polylines need at least two points; xs and ys are read pairwise by index.
            if (p.xs.size < 2) continue
            path.reset()
            for (k in p.xs.indices) { val x = xOf(p.xs[k], vp); val y = yP(p.ys[k]); if (k == 0) path.moveTo(x, y) else path.lineTo(x, y) }
            if (p.closed) path.close()
            if (p.fill != 0) { fill.color = p.fill; cv.drawPath(path, fill) }
            if (p.color != 0) { stroke.color = p.color; stroke.strokeWidth = dp(p.width); stroke.pathEffect = effect(p.style); cv.drawPath(path, stroke); stroke.pathEffect = null }
        }
        for (lb in m.labels) label(cv, d.bars, lb.x, lb.y, lb.yloc, lb.style, lb.color, lb.text, lb.textColor, lb.size, vp, pal)
    }

    /**
     * Draws a line between two index/price points, optionally extended, with an arrow head when
     * the style names an arrow. NaN coordinates or a zero colour draw nothing.
     */
    private fun seg(cv: Canvas, ix1: Double, p1: Double, ix2: Double, p2: Double, color: Int, width: Float, style: String, extend: String, vp: ChartViewport) {
        if (ix1.isNaN() || ix2.isNaN() || p1.isNaN() || p2.isNaN() || color == 0) return
        var x1 = xOf(ix1, vp); var y1 = yP(p1); var x2 = xOf(ix2, vp); var y2 = yP(p2)
        val dx = x2 - x1; val dy = y2 - y1
        // far is well beyond the canvas width, so extended lines reach any edge; clipping trims
        // them.
        val far = plotR * 4 + 1000f
        // Extension scales along the line's own direction. Example: x1=100, x2=200, plotR=800
        // gives far=4200 and k=40, so x2 becomes 4200 and y2 moves by 40*dy. A nearly vertical
        // line is not extended.
        if ((extend == "right" || extend == "both") && abs(dx) > 0.001f) { val k = (far - x2) / dx; x2 += dx * k; y2 += dy * k }
        // Same on the left: with those numbers k=43 and x1 becomes -4200.
        if ((extend == "left" || extend == "both") && abs(dx) > 0.001f) { val k = (x1 + far) / dx; x1 -= dx * k; y1 -= dy * k }
        stroke.color = color; stroke.strokeWidth = dp(max(1f, width)); stroke.pathEffect = effect(style)
        cv.drawLine(x1, y1, x2, y2, stroke)
        stroke.pathEffect = null
        if (style.contains("arrow")) arrowHead(cv, x1, y1, x2, y2, color)
    }

    /**
     * Filled triangle at the end point with 8dp sides, each 0.45 rad off the reversed line
     * direction.
     */
    private fun arrowHead(cv: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        val ang = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
        val l = dp(8f)
        path.reset(); path.moveTo(x2, y2)
        path.lineTo((x2 - l * cos(ang - 0.45)).toFloat(), (y2 - l * sin(ang - 0.45)).toFloat())
        path.lineTo((x2 - l * cos(ang + 0.45)).toFloat(), (y2 - l * sin(ang + 0.45)).toFloat())
        path.close()
        fill.color = color; cv.drawPath(path, fill)
    }

    /**
     * Marker and label sizes in dp; "auto" matches "small", and unknown names get 12dp.
     */
    private fun shapeSize(size: String): Float = dp(
        when (size) { "tiny" -> 6f; "small", "auto" -> 9f; "large" -> 16f; "huge" -> 22f; else -> 12f }
    )

    private fun label(cv: Canvas, b: Bars, x0: Double, y0: Double, yloc: String, style: String, color: Int, s: String, textColor: Int, size: String, vp: ChartViewport, pal: ChartPalette) {
        // Places a label at a bar index (rounded) and a price, or above/below the bar; labels more
        // than 80dp outside the plot are skipped.
        if (x0.isNaN()) return
        val i = x0.roundToInt()
        val x = xOf(x0, vp)
        if (x < -dp(80f) || x > plotR + dp(80f)) return
        // Style names are normalized by stripping known prefixes and lowercasing before the shape
        // and bubble lookups.
        val st = style.removePrefix("label_").removePrefix("style_label_").lowercase(Locale.US)
        val sz = shapeSize(size)
        val y = when {
            // abovebar and belowbar anchor 4dp off the bar's high or low; when the index has no
            // bar they fall back to y0, and a NaN y0 ends the call.
            yloc == "abovebar" && i in 0 until b.n -> yP(b.h[i]) - dp(4f)
            yloc == "belowbar" && i in 0 until b.n -> yP(b.l[i]) + dp(4f)
            y0.isNaN() -> return
            else -> yP(y0)
        }
        // Styles in BUBBLES draw a text bubble with a pointer; any other style is drawn as a shape
        // with plain text beside it.
        val bubble = st in BUBBLES
        if (!bubble) {
            val cy = when (yloc) { "abovebar" -> y - sz / 2; "belowbar" -> y + sz / 2; else -> y }
            if (st != "none" && color != 0) shape(cv, st, x, cy, sz, color)
            if (s.isNotEmpty()) {
                val tc = if (textColor != 0) textColor else if (color != 0) color else pal.legend
                text.color = tc; text.textAlign = Paint.Align.CENTER; text.getFontMetrics(fm)
                // Text goes below the shape for belowbar and upward shapes, and above it
                // otherwise.
                val ty = if (yloc == "belowbar" || st == "triangleup" || st == "arrowup") cy + sz / 2 + dp(2f) - fm.ascent
                         else cy - sz / 2 - dp(2f) - fm.descent
                cv.drawText(s, x, ty, text)
            }
        } else {
            if (s.isEmpty() && color == 0) return
            val tp = text
            // Bubble text size follows the size name, and is reset to 11sp at the end of this
            // branch.
            tp.textSize = sp(when (size) { "tiny" -> 8f; "small" -> 10f; "large" -> 14f; "huge" -> 18f; else -> 11f })
            tp.textAlign = Paint.Align.CENTER; tp.getFontMetrics(fm)
            val tw = tp.measureText(s); val th = fm.descent - fm.ascent
            val padX = dp(6f); val padY = dp(3f); val ptr = dp(5f)
            val bw = tw + padX * 2; val bh = th + padY * 2
            // A centre-style bubble points down when placed above the bar and up when placed below
            // it.
            val down = st == "down" || (yloc == "abovebar" && st == "center")
            val up = st == "" || (yloc == "belowbar" && st == "center")
            // Bubble plus a pointer triangle toward the anchor bar
            var cx = x
            var cy = y
            when {
                // The bubble is offset from the anchor by the pointer length plus half its height
                // or width, on the side opposite the pointer.
                down || st.startsWith("lower") -> cy = y - ptr - bh / 2
                up || st.startsWith("upper") -> cy = y + ptr + bh / 2
                st == "left" -> cx = x + ptr + bw / 2
                st == "right" -> cx = x - ptr - bw / 2
            }
            rect.set(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2)
            val bg = color
            if (bg != 0) {
                fill.color = bg
                cv.drawRoundRect(rect, dp(4f), dp(4f), fill)
                path.reset()
                when {
                    // The pointer starts 1px inside the bubble edge so no seam shows between the
                    // bubble and its pointer.
                    down || st.startsWith("lower") -> { path.moveTo(x - ptr, rect.bottom - 1); path.lineTo(x + ptr, rect.bottom - 1); path.lineTo(x, y) }
                    up || st.startsWith("upper") -> { path.moveTo(x - ptr, rect.top + 1); path.lineTo(x + ptr, rect.top + 1); path.lineTo(x, y) }
                    st == "left" -> { path.moveTo(rect.left + 1, y - ptr); path.lineTo(rect.left + 1, y + ptr); path.lineTo(x, y) }
                    st == "right" -> { path.moveTo(rect.right - 1, y - ptr); path.lineTo(rect.right - 1, y + ptr); path.lineTo(x, y) }
                }
                path.close()
                cv.drawPath(path, fill)
            }
            // Without a text colour, the text contrasts with the bubble: dark above luminance
            // 0.55, white otherwise; with no bubble it uses the legend colour.
            tp.color = if (textColor != 0) textColor else if (bg != 0) { if (luminance(bg) > 0.55) 0xFF0A0A0B.toInt() else 0xFFFFFFFF.toInt() } else pal.legend
            cv.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2, tp)
            tp.textSize = sp(11f)
        }
    }

    /**
     * Draws a named marker shape centred on x, y with size sz; circles and squares use 80% of the
     * half size, and unknown names draw a small dot.
     */
    private fun shape(cv: Canvas, st: String, x: Float, y: Float, sz: Float, color: Int) {
        val r = sz / 2
        fill.color = color; stroke.color = color; stroke.strokeWidth = dp(1.5f); stroke.pathEffect = null
        path.reset()
        when (st) {
            "circle" -> cv.drawCircle(x, y, r * 0.8f, fill)
            "square" -> cv.drawRect(x - r * 0.8f, y - r * 0.8f, x + r * 0.8f, y + r * 0.8f, fill)
            "diamond", "cross" -> {
                if (st == "cross") { cv.drawLine(x - r, y, x + r, y, stroke); cv.drawLine(x, y - r, x, y + r, stroke) }
                else { path.moveTo(x, y - r); path.lineTo(x + r, y); path.lineTo(x, y + r); path.lineTo(x - r, y); path.close(); cv.drawPath(path, fill) }
            }
            "triangleup", "arrowup" -> { path.moveTo(x, y - r); path.lineTo(x + r, y + r); path.lineTo(x - r, y + r); path.close(); cv.drawPath(path, fill) }
            "triangledown", "arrowdown" -> { path.moveTo(x, y + r); path.lineTo(x + r, y - r); path.lineTo(x - r, y - r); path.close(); cv.drawPath(path, fill) }
            "xcross" -> { cv.drawLine(x - r, y - r, x + r, y + r, stroke); cv.drawLine(x - r, y + r, x + r, y - r, stroke) }
            "flag" -> {
                // The flag is a pole on the left with a triangular pennant at its top.
                cv.drawLine(x - r * 0.6f, y + r, x - r * 0.6f, y - r, stroke)
                path.moveTo(x - r * 0.6f, y - r); path.lineTo(x + r, y - r * 0.5f); path.lineTo(x - r * 0.6f, y); path.close()
                cv.drawPath(path, fill)
            }
            else -> cv.drawCircle(x, y, r * 0.5f, fill)
        }
    }

    private fun tables(cv: Canvas, d: ChartData, pal: ChartPalette) {
        // group by position
        tablePos.clear()
        // Tables are grouped by position; a later table at the same position replaces an earlier
        // one, so each position shows one table. The /1000 and %1000 decoding holds while a model
        // has fewer than 1000 tables.
        for ((mi, m) in d.models.withIndex()) if (m.inPrice) for (ti in m.tables.indices) tablePos["${m.tables[ti].position}"] = mi * 1000 + ti
        if (tablePos.isEmpty()) return
        text.textSize = sp(10f); text.getFontMetrics(fm)
        text.textAlign = Paint.Align.LEFT
        val ch = fm.descent - fm.ascent + dp(6f)
        val pad = dp(6f)
        for ((pos, code) in tablePos) {
            val t = d.models[code / 1000].tables[code % 1000]
            if (t.cells.isEmpty()) continue
            // Rows may be ragged; the column count comes from the longest row, and missing cells
            // are skipped.
            val cols = t.cells.maxOf { it.size }
            val colW = FloatArray(cols)
            for (c in 0 until cols) colW[c] = t.cells.maxOf { row -> row.getOrNull(c)?.let { text.measureText(it.text) } ?: 0f } + pad * 2
            val tw = colW.sum(); val th = ch * t.cells.size
            // Horizontal placement comes from the position's suffix and vertical placement from
            // its prefix; top tables start just below the legend block.
            val x0 = when { pos.endsWith("left") -> dp(8f); pos.endsWith("center") -> (plotR - tw) / 2; else -> plotR - tw - dp(8f) }
            val y0 = when { pos.startsWith("top") -> priceTop + legendH; pos.startsWith("middle") -> (priceTop + priceBot - th) / 2; else -> priceBot - th - dp(8f) }
            if (t.bg != 0) { fill.color = t.bg; rect.set(x0, y0, x0 + tw, y0 + th); cv.drawRect(rect, fill) }
            var x = x0
            for (c in 0 until cols) {
                var cw = 0f
                // cw is the widest text in the column; cw plus two pads equals colW[c], so cells
                // line up with the table background.
                for (row in t.cells) row.getOrNull(c)?.let { cw = max(cw, text.measureText(it.text)) }
                for ((r, row) in t.cells.withIndex()) {
                    val cell = row.getOrNull(c) ?: continue
                    if (cell.bg != 0) { fill.color = cell.bg; cv.drawRect(x, y0 + r * ch, x + cw + pad * 2, y0 + (r + 1) * ch, fill) }
                    // Cell text falls back to the legend colour when no colour is set or it is
                    // near black (luminance 0.02 or less).
                    text.color = if (cell.color != 0 && luminance(cell.color) > 0.02) cell.color else pal.legend
                    cv.drawText(cell.text, x + pad, y0 + r * ch + dp(3f) - fm.ascent, text)
                }
                x += cw + pad * 2
            }
        }
        text.textSize = sp(11f)
    }

    /**
     * Draws one user drawing on the price pane. Anchor times are converted to bar indices; a
     * missing second point repeats the first.
     */
    private fun drawing(cv: Canvas, b: Bars, dr: Drawing, vp: ChartViewport) {
        if (dr.times.isEmpty()) return
        // Drawings without a colour get a fixed default colour.
        val col = if (dr.color != 0) dr.color else 0xFF38C0FD.toInt()
        val i0 = b.indexOf(dr.times[0]); val p0 = dr.prices[0]
        val i1 = if (dr.times.size > 1) b.indexOf(dr.times[1]) else i0
        val p1 = if (dr.prices.size > 1) dr.prices[1] else p0
        when (dr.type) {
            "hline" -> { stroke.color = col; stroke.strokeWidth = dp(dr.width); stroke.pathEffect = effect(dr.style); val y = yP(p0); cv.drawLine(0f, y, plotR, y, stroke); stroke.pathEffect = null }
            "hray" -> { stroke.color = col; stroke.strokeWidth = dp(dr.width); stroke.pathEffect = effect(dr.style); val y = yP(p0); cv.drawLine(xOf(i0, vp), y, plotR, y, stroke); stroke.pathEffect = null }
            "vline" -> { stroke.color = col; stroke.strokeWidth = dp(dr.width); stroke.pathEffect = effect(dr.style); val x = xOf(i0, vp); cv.drawLine(x, priceTop, x, priceBot, stroke); stroke.pathEffect = null }
            "trendline", "arrow", "infoline", "trendangle" -> {
                // These tools are a plain segment between the two anchors; the arrow tool adds a
                // head at the second point.
                seg(cv, i0, p0, i1, p1, col, dr.width, dr.style, "none", vp)
                if (dr.type == "arrow") arrowHead(cv, xOf(i0, vp), yP(p0), xOf(i1, vp), yP(p1), col)
            }
            "extendedline" -> seg(cv, i0, p0, i1, p1, col, dr.width, dr.style, "both", vp)
            "" -> seg(cv, i0, p0, i1, p1, col, dr.width, dr.style, "right", vp)
            "rectangle", "box" -> {
                rect.set(min(xOf(i0, vp), xOf(i1, vp)), min(yP(p0), yP(p1)), max(xOf(i0, vp), xOf(i1, vp)), max(yP(p0), yP(p1)))
                fill.color = if (dr.fill != 0) dr.fill else withAlpha(col, 0.2f); cv.drawRect(rect, fill)
                stroke.color = col; stroke.strokeWidth = dp(dr.width); stroke.pathEffect = null; cv.drawRect(rect, stroke)
            }
            "parallelchannel" -> {
                seg(cv, i0, p0, i1, p1, col, dr.width, dr.style, "none", vp)
                if (dr.prices.size > 2) {
                    // The offset is how far the third point sits from the first line at the third
                    // point's index. Example: p0=100 at 10, p1=120 at 20, third point at 15 with
                    // price 90: the line is at 110 there, so the offset is -20 and the copy runs
                    // 80..100. A zero index span uses 1 as divisor.
                    val off = dr.prices[2] - (p0 + (p1 - p0) * ((b.indexOf(dr.times[2]) - i0) / (i1 - i0).let { if (abs(it) < 1e-9) 1.0 else it }))
                    seg(cv, i0, p0 + off, i1, p1 + off, col, dr.width, dr.style, "none", vp)
                }
            }
            "fibretracement" -> {
                val xa = min(xOf(i0, vp), xOf(i1, vp))
                text.textSize = sp(10f); text.textAlign = Paint.Align.LEFT
                for (lv in FIB) {
                    // Levels run from p1 at 0 to p0 at 1. Example: p0=200, p1=100, level 0.618
                    // gives 161.8.
                    val p = p1 + (p0 - p1) * lv
                    val y = yP(p)
                    stroke.color = withAlpha(col, 0.85f); stroke.strokeWidth = dp(1f); stroke.pathEffect = null
                    // Each level runs from the leftmost anchor to the right edge of the plot.
                    cv.drawLine(xa, y, plotR, y, stroke)
                    text.color = col
                    cv.drawText(fibLabel(lv), xa + dp(4f), y - dp(3f), text)
                }
                text.textSize = sp(11f)
            }
            else -> {
                // unknown tool: draw the segments we have
                for (k in 1 until dr.times.size) seg(cv, b.indexOf(dr.times[k - 1]), dr.prices[k - 1], b.indexOf(dr.times[k]), dr.prices[k], col, dr.width, dr.style, "none", vp)
                if (dr.times.size == 1) { fill.color = col; cv.drawCircle(xOf(i0, vp), yP(p0), dp(3f), fill) }
            }
        }
    }

    private fun pendingAnchors(cv: Canvas, vp: ChartViewport, pal: ChartPalette) {
        // Points already placed for a drawing still being made are shown as 4dp dots in the legend
        // colour.
        if (vp.pending.isEmpty()) return
        fill.color = pal.legend
        for ((i, p) in vp.pending) cv.drawCircle(xOf(i, vp), yP(p), dp(4f), fill)
    }

    // ---------- time axis ----------

    private fun timeAxis(cv: Canvas, b: Bars, vp: ChartViewport, i0: Int, i1: Int, pal: ChartPalette, top: Float) {
        val minGap = dp(72f)
        // minStep is the time covered by 72dp; unit is the smallest step at least that long.
        // Example: 1-minute bars, spacing 6px, density 2: minGap=144px, 10 000 ms per px,
        // minStep=1 440 000, so unit is 30 minutes.
        val msPerPx = b.step / vp.spacing
        val minStep = (minGap * msPerPx).toLong()
        val unit = TIME_STEPS.firstOrNull { it >= minStep } ?: TIME_STEPS.last()
        text.color = pal.text; text.textAlign = Paint.Align.CENTER; text.getFontMetrics(fm)
        val ty = top + dp(12f) - (fm.ascent + fm.descent) / 2
        var lastX = -1e9f
        var prevBucket = Long.MIN_VALUE
        for (i in max(0, i0 - 1)..i1) {
            val t = b.t[i]
            // Adding the zone offset makes the bucket edges fall on local midnight and local month
            // starts.
            val local = t + tz.getOffset(t)
            // Break the axis at calendar boundaries of the chosen unit
            val bucket = if (unit >= MONTH) monthIndex(local) / (unit / MONTH).toInt() else Math.floorDiv(local, unit)
            // A label goes on the first bar of each new bucket; the bar before the visible range
            // only seeds prevBucket, so the left edge itself gets no label.
            if (bucket == prevBucket || prevBucket == Long.MIN_VALUE) { prevBucket = bucket; continue }
            prevBucket = bucket
            val x = xOf(i.toDouble(), vp)
            // Labels closer than minGap to the previous one, or within 16dp of either plot edge,
            // are dropped.
            if (x - lastX < minGap || x <= dp(16f) || x >= plotR - dp(16f)) continue
            cv.drawText(timeLabel(t, unit, b.step), x, ty, text)
            lastX = x
        }
    }

    // ---------- crosshair & readout ----------

    private fun crosshair(cv: Canvas, d: ChartData, vp: ChartViewport, pal: ChartPalette, w: Float, h: Float) {
        // A negative crossX means no crosshair; the vertical line snaps to the nearest bar.
        if (vp.crossX < 0f) return
        val b = d.bars
        val i = indexAt(vp.crossX, vp).roundToInt().coerceIn(0, b.n - 1)
        val x = xOf(i.toDouble(), vp)
        val y = vp.crossY.coerceIn(0f, h)
        stroke.color = pal.cross; stroke.strokeWidth = dp(1f); stroke.pathEffect = dashed
        cv.drawLine(x, 0f, x, h, stroke)
        cv.drawLine(0f, y, plotR, y, stroke)
        stroke.pathEffect = null
        // price tag on the axis, time tag under the plot
        for (k in 0 until panes.size) if (y in paneTop[k]..paneBot[k]) { usePane(k, k == 0 && d.volume); tag(cv, price(priceAt(y)), y, pal.tagBg, pal.tagText, w); break }
        usePane(0, d.volume)
        val s = stamp(b.t[i], b.step)
        bold.textAlign = Paint.Align.CENTER; bold.getFontMetrics(fm)
        val tw = bold.measureText(s) + dp(12f)
        // The time tag follows the crosshair but is clamped to stay inside the plot width.
        val tx = x.coerceIn(tw / 2, plotR - tw / 2)
        rect.set(tx - tw / 2, h + dp(2f), tx + tw / 2, h + dp(22f))
        fill.color = pal.tagBg; cv.drawRoundRect(rect, dp(4f), dp(4f), fill)
        bold.color = pal.tagText
        cv.drawText(s, tx, rect.centerY() - (fm.ascent + fm.descent) / 2, bold)
    }

    private fun legends(cv: Canvas, d: ChartData, vp: ChartViewport, pal: ChartPalette) {
        val b = d.bars
        // Legends show the hovered bar, or the last bar when there is no crosshair.
        val i = if (vp.crossX >= 0f) indexAt(vp.crossX, vp).roundToInt().coerceIn(0, b.n - 1) else b.n - 1
        text.textAlign = Paint.Align.LEFT; text.textSize = sp(11f); text.getFontMetrics(fm)
        val lh = fm.descent - fm.ascent + dp(4f)
        var x = dp(8f); val y1 = priceTop + dp(6f) - fm.ascent
        val col = if (b.c[i] >= b.o[i]) pal.up else pal.down
        val vals = doubleArrayOf(b.o[i], b.h[i], b.l[i], b.c[i])
        // OHLC readout for the hovered or last bar
        for (k in 0..3) {
            text.color = pal.text; cv.drawText(OHLC[k], x, y1, text); x += text.measureText(OHLC[k]) + dp(3f)
            val s = price(vals[k])
            text.color = col; cv.drawText(s, x, y1, text); x += text.measureText(s) + dp(8f)
        }
        // study legends
        var row = 1
        var more = 0
        for (m in d.models) if ((m.drawable || m.layer) && m.inPrice) {
            if (row > LEGEND_ROWS) { more++; continue }
            val ly = priceTop + dp(6f) + row * lh - fm.ascent
            legendRow(cv, m, i, dp(8f), ly, pal)
            row++
        }
        if (more > 0) { text.color = pal.text; cv.drawText("+$more more", dp(8f), priceTop + dp(6f) + row * lh - fm.ascent, text) }
        // pane legends
        for (k in 1 until panes.size) {
            var r = 0
            for (m in d.models) if (m.pane == panes[k] && r < LEGEND_ROWS) {
                legendRow(cv, m, i, dp(8f), paneTop[k] + dp(4f) + r * lh - fm.ascent, pal)
                r++
            }
        }
    }

    private fun legendRow(cv: Canvas, m: Model, i: Int, x0: Float, y: Float, pal: ChartPalette) {
        var x = x0
        // The dot takes the first visible coloured series; failing that, the first marker's
        // colour; failing that, the legend colour.
        val main = m.series.firstOrNull { !it.hidden && it.kind != "markers" && it.color != 0 && alpha(it.color) > 0 }
        val dot = main?.color
            ?: m.series.firstOrNull { it.kind == "markers" }?.markers?.firstOrNull()?.color
            ?: pal.legend
        fill.color = opaque(dot); cv.drawCircle(x + dp(3f), y + (fm.ascent + fm.descent) / 2, dp(3f), fill)
        x += dp(10f)
        val t = shortTitle(m.title)
        text.color = pal.legend; cv.drawText(t, x, y, text); x += text.measureText(t) + dp(6f)
        // Models that only have a layer and nothing drawable show a fixed note instead of values.
        if (m.layer && !m.drawable) {
            text.color = pal.text; cv.drawText("classic chart", x, y, text)
            return
        }
        var shown = 0
        for (s in m.series) {
            // At most three values are shown per study, using that bar's per-bar colour when set.
            if (s.hidden || s.kind == "markers" || shown >= 3 || i >= s.values.size) continue
            val v = s.values[i]; if (v.isNaN()) continue
            val c = s.colors?.let { if (it[i] != 0) it[i] else s.color } ?: s.color
            if (c == 0 || alpha(c) == 0) continue
            val str = price(v)
            text.color = opaque(c); cv.drawText(str, x, y, text); x += text.measureText(str) + dp(6f)
            shown++
        }
    }

    /** Shortens long study titles for the legend; results are cached. */
    private fun shortTitle(t: String): String {
        // Titles of 18 characters or less are kept; longer ones split into two or more parts all
        // starting with a letter become up to six initials, and anything else is cut to 16
        // characters.
        titleCache[t]?.let { return it }
        val out = if (t.length <= 18) t else {
            val words = t.split(*charArrayOf()).filter { it.isNotEmpty() }
            if (words.size >= 2 && words.all { it[0].isLetter() })
                words.joinToString("") { it[0].uppercase() }.take(6)
            else t.take(16) + ""
        }
        titleCache[t] = out
        return out
    }

    // ---------- formatting ----------

    /** Updates the price format and time zone when the data set's settings change. */
    private fun setFormats(d: ChartData) {
        // Decimals are clamped to 0..8. Example: 2 gives "%,.2f", so 1234.5 formats as 1,234.50.
        val dec = d.decimals.coerceIn(0, 8)
        if (dec != priceDecimals) { priceDecimals = dec; priceFmt = "%,.${dec}f"; priceCache.clear() }
        if (d.tz != timeZoneId) {
            timeZoneId = d.tz
            // An id that ZoneId cannot parse falls back to the system zone.
            zone = runCatching { ZoneId.of(d.tz) }.getOrDefault(ZoneId.systemDefault())
            tz = TimeZone.getTimeZone(zone)
            timeCache.clear()
        }
    }

    fun price(p: Double): String {
        if (p.isNaN()) return ""
        // Zero skips the cache and prints the configured decimals, e.g. 0.000 for three.
        if (p == 0.0) return if (priceDecimals != 0) "0." + "0".repeat(priceDecimals) else "0"
        val key = java.lang.Double.doubleToLongBits(p)
        priceCache[key]?.let { return it }
        val s = when {
            abs(p) >= 1e6 && priceDecimals == 0 -> String.format(Locale.US, "", p)
            abs(p) < 1e-3 && p != 0.0 -> String.format(Locale.US, "", p)
            else -> String.format(Locale.US, priceFmt, p).let { if (it.startsWith("-") && it.trimStart(*charArrayOf()).isEmpty()) it.substring(1) else it }
        }
        // The cache is emptied, not trimmed, once it passes 2048 entries.
        if (priceCache.size > 2048) priceCache.clear()
        priceCache[key] = s
        return s
    }

    /** Axis label for a bar time, cached per time and label kind. */
    private fun timeLabel(t: Long, unit: Long, step: Long): String {
        // width is folded into the key, so one time can hold one cached label per label kind; slot
        // 7 belongs to stamp.
        val width = when { unit >= MONTH -> 3; unit >= DAY || step >= DAY -> 2; else -> 1 }
        val key = t * 8 + width
        timeCache[key]?.let { return it }
        val z = Instant.ofEpochMilli(t).atZone(zone)
        // Year-scale units show the year; month units show the month, or the year in January;
        // daily units show the month on the 1st, else day and month; intraday shows day and month
        // at midnight, else the time.
        val s = when {
            unit >= YEAR_ISH -> z.year.toString()
            unit >= MONTH -> if (z.monthValue == 1) z.year.toString() else monYear.format(z).substringBefore(' ')
            unit >= DAY || step >= DAY -> if (z.dayOfMonth == 1) monYear.format(z).substringBefore(' ') else dayMon.format(z)
            z.hour == 0 && z.minute == 0 -> dayMon.format(z)
            else -> hhmm.format(z)
        }
        if (timeCache.size > 1024) timeCache.clear()
        timeCache[key] = s
        return s
    }

    /**
     * Full crosshair time text, cached in timeCache under slot 7 of the time key; daily or longer
     * bars use the date-only format.
     */
    private fun stamp(t: Long, step: Long): String {
        val key = t * 8 + 7
        timeCache[key]?.let { return it }
        val z = Instant.ofEpochMilli(t).atZone(zone)
        val s = if (step >= DAY) dayStamp.format(z) else fullStamp.format(z)
        timeCache[key] = s
        return s
    }

    companion object {
        const val MAX_PANES = 5
        private const val LEGEND_ROWS = 2
        private const val MIN = 60_000L
        private const val HOUR = 3_600_000L
        const val DAY = 86_400_000L
        /**
         * MONTH is 30 days and YEAR_ISH 360 days, used only to pick a label step, never for
         * calendar math.
         */
        private const val MONTH = 2_592_000_000L
        private const val YEAR_ISH = 31_104_000_000L

        /**
         * Ascending, so firstOrNull in timeAxis finds the smallest fitting step, and the last
         * entry caps very zoomed-out views.
         */
        private val TIME_STEPS = longArrayOf(
            MIN, 5 * MIN, 15 * MIN, 30 * MIN, HOUR, 2 * HOUR, 4 * HOUR, 12 * HOUR,
            DAY, 2 * DAY, 7 * DAY, MONTH, 3 * MONTH, 6 * MONTH, YEAR_ISH,
        )
        private val OHLC = arrayOf("", "", "", "")
        /**
         * FIB and FIB_LABELS are parallel; fibLabel finds a label by exact equality, which holds
         * for values taken from FIB itself.
         */
        private val FIB = doubleArrayOf(0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0).toList()
        private val FIB_LABELS = arrayOf("0", "0.236", "0.382", "0.5", "0.618", "0.786", "1")
        /**
         * Normalized label styles drawn as text bubbles by label().
         */
        private val BUBBLES = setOf("down", "", "left", "right", "center", "lower_left", "lower_right", "upper_left", "upper_right")

        fun alpha(c: Int) = (c ushr 24) and 0xFF
        fun opaque(c: Int) = c or (0xFF shl 24)
        /**
         * Replaces the alpha byte. Example: a=0.35 gives 89 (0x59).
         */
        fun withAlpha(c: Int, a: Float) = (c and 0x00FFFFFF) or ((255 * a).toInt().coerceIn(0, 255) shl 24)
        /**
         * Relative luminance 0..1 with Rec. 709 weights on the raw channel bytes; alpha is
         * ignored.
         */
        fun luminance(c: Int): Double {
            val r = ((c shr 16) and 0xFF) / 255.0; val g = ((c shr 8) and 0xFF) / 255.0; val b = (c and 0xFF) / 255.0
            return 0.2126 * r + 0.7152 * g + 0.0722 * b
        }

        private fun fibLabel(lv: Double) = FIB_LABELS[FIB.indexOf(lv)]

        /** 12 * year + month of a local epoch time, for calendar boundaries without TimeZone lookups */
        private fun monthIndex(localMs: Long): Long {
            // Calendar conversion from days since the epoch on a year that starts in March, so
            // leap days fall at the end of the year. Example: 0 ms gives 1970 January, returning
            // 1970*12+1 = 23641.
            val days = Math.floorDiv(localMs, DAY)
            // civil-from-days conversion
            val z = days + 719468
            val era = Math.floorDiv(z, 146097)
            val doe = z - era * 146097
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val m = if (mp < 10) mp + 3 else mp - 9
            val year = y + if (m <= 2) 1 else 0
            return year * 12 + m
        }
    }
}
