/*
 * Keeps one complete chart scene and updates it from JSON server frames that hold either the whole
 * scene or only the changed part. apply() checks the frame flags, then readBars() builds or
 * patches the price bars. It rebuilds each model through readModel() and readSeries(), and
 * readModelObjs() falls back to the baseline's objects for any list the frame omits. needFull
 * carries across calls: any rejected delta sets it, and only an applied full frame clears it. A
 * frame that fails part way never changes data, so callers keep the last good scene.
 */
package com.alnofen.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Client-side scene store for the server's full / delta frame protocol.
 *
 * A full frame carries the whole scene; a delta frame carries only the
 * changed part, which this store folds back into the last full scene it
 * holds so callers always see the complete scene.
 */
class FrameStore {

    private val json = Json { ignoreUnknownKeys = true }

    /** The current full scene, or null before the first ready frame. */
    var data: ChartData? = null
        /**
         * Only apply() replaces it, and only with a scene it finished building.
         */
        private set

    /** The "modal" flag of the last parsed frame. */
    var modal: Boolean = false
        /**
         * Updated for every frame that parses as a JSON object, including frames that are not
         * ready.
         */
        private set

    /** Next frame must be a full one. */
    var needFull: Boolean = true
        /**
         * Starts true, so deltas arriving before the first full frame are rejected.
         */
        private set

    /**
     * Does not clear data: the held scene stays visible until a full frame replaces it.
     */
    fun requestFull() {
        needFull = true
    }

    /** Parse a server frame. @return the updated scene, or the last held
     *  scene when the frame is unparseable, not ready or cannot be applied. */
    fun apply(raw: String): ChartData? {
        // Bad JSON or a non-object root leaves modal, needFull and data untouched.
        val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject
            ?: return data
        // A missing or non-boolean flag reads as false; it is set before the ready check.
        modal = bool(root, "modal") == true
        // A not-ready frame changes nothing except modal.
        if (bool(root, "ready") != true) return data

        val full = bool(root, "full") == true
        val prev = data
        val key = str(root, "key")
        // A delta can only patch a scene with the same key as the one we hold, and none is taken
        // while a full frame is wanted; otherwise self-heal via a forced full next frame.
        if (!full && (needFull || prev == null || prev.key != key)) {
            // needFull is set here, on any rejected frame and by requestFull(). Only an applied
            // full frame clears it again, so later deltas keep being rejected until one arrives.
            needFull = true
            return prev
        }

        // These early returns, unlike the later failures, do not set needFull.
        val n = int(root, "n") ?: return data
        val barsObj = root["bars"] as? JsonObject ?: return data
        // A full frame passes no baseline, so readBars demands the whole range; a delta patches
        // the previous bars.
        val bars = readBars(barsObj, n, if (full) null else prev?.bars)
            ?: run { needFull = true; return prev }

        // If ids repeat, the last model with that id wins. Models missing from this frame are
        // dropped from the new scene, because the list is built only from the frame. A full frame
        // has no baseline.
        val prevModels = if (full) emptyMap() else prev?.models?.associateBy { it.id } ?: emptyMap()
        // One unreadable model aborts the whole frame after the loop; entries that are not JSON
        // objects are skipped and do not count as failures.
        var modelsOk = true
        val models = buildList {
            (root["models"] as? JsonArray)?.forEach { el ->
                val o = el as? JsonObject ?: return@forEach
                // On a full frame prevModels is empty, so a model without "title" gets no baseline
                // and fails the frame.
                val m = readModel(o, n, bars, prevModels[str(o, "id")])
                if (m != null) add(m) else modelsOk = false
            }
        }
        if (!modelsOk) {
            // A model could not be patched: request a full scene.
            needFull = true
            return prev
        }
        // A missing array keeps the previous drawings, even on a full frame; an empty array clears
        // them.
        val drawings = (root["drawings"] as? JsonArray)?.let { readDrawings(it) }
            ?: prev?.drawings ?: emptyList()

        // Missing "tick" defaults to 0.01.
        val scene = ChartData(
            key = key,
            sym = str(root, "sym"),
            tf = str(root, "tf"),
            tz = str(root, "tz"),
            tick = dbl(root, "tick") ?: 0.01,
            bars = bars,
            volume = bool(root, "vol") == true,
            models = models,
            drawings = drawings,
        )
        data = scene
        // A delta leaves needFull as it is; it was already false, or the delta would have been
        // rejected.
        if (full) needFull = false
        return scene
    }

    // ---- bars ---------------------------------------------------------------

    private fun readBars(o: JsonObject, n: Int, base: Bars?): Bars? {
        // A missing offset means patching from index 0.
        val off = int(o, "off") ?: 0
        // A missing array reads as empty.
        val t = arr(o, "t"); val op = arr(o, "o"); val hi = arr(o, "h")
        val lo = arr(o, "l"); val cl = arr(o, "c"); val vo = arr(o, "v")
        if (base == null) {
            // For example, n = 3 requires exactly three times at offset 0.
            if (off != 0 || t.size != n) return null // full must be [0,n)
            return Bars(
                n,
                LongArray(n) { long(t[it]) },
                dblArr(op, n), dblArr(hi, n), dblArr(lo, n), dblArr(cl, n), dblArr(vo, n),
            )
        }
        // The patch covers [off, off + t.size) and must fit inside n; for example, off = 98 with 2
        // times fits n = 100 and writes 98 and 99.
        if (base.n != n || t.size + off > n) return null
        // Copies keep the previous scene's arrays unchanged while the new one is patched.
        val b = Bars(
            n, base.t.copyOf(), base.o.copyOf(), base.h.copyOf(), base.l.copyOf(),
            base.c.copyOf(), base.v.copyOf(),
        )
        for (k in t.indices) {
            val i = off + k
            b.t[i] = long(t[k])
            // The price arrays are indexed by the time array's positions; a null price becomes
            // NaN.
            b.o[i] = dbl(op[k])
            b.h[i] = dbl(hi[k])
            b.l[i] = dbl(lo[k])
            b.c[i] = dbl(cl[k])
            // Only this delta path turns a null volume into 0; the full path through dblArr keeps
            // NaN.
            b.v[i] = dbl(vo[k]).let { if (it.isNaN()) 0.0 else it } // nullable volume
        }
        return b
    }

    /**
     * Returns null when a title-less model has no baseline or any series fails, and apply then
     * forces a full frame.
     */
    private fun readModel(o: JsonObject, n: Int, bars: Bars, prev: Model?): Model? {
        // A model WITHOUT "title" changed tail-only: patch its series against
        // the baseline and reuse the cold fields (style/marker/line objects).
        val tail = "title" !in o
        if (tail && prev == null) return null
        val sArr = arr(o, "s")
        val series = ArrayList<Series>(sArr.size)
        sArr.forEachIndexed { k, el ->
            val so = el as? JsonObject ?: return null
            // Series are matched to the baseline by position, not by id, so a tail model with more
            // series than its baseline fails.
            val p: Series? = if (tail) prev!!.series.getOrNull(k) ?: return null else null
            series.add(readSeries(so, n, p) ?: return null)
        }
        return Model(
            id = str(o, "id"),
            title = if (tail) prev!!.title else str(o, "title"),
            pane = if (tail) prev!!.pane else (str(o, "pane")).ifEmpty { "price" },
            layer = if (tail) prev!!.layer else int(o, "layer") == 1,
            series = series,
            fills = readModelObjs(o, "fills", prev?.fills) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    // Missing indices become -1.
                    Fill(int(it, "a") ?: -1, int(it, "b") ?: -1, ChartColors.parse(strN(it, "c")))
                } }
            },
            priceLines = readModelObjs(o, "priceLines", prev?.priceLines) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    PriceLine(dbl(it, "p") ?: Double.NaN, ChartColors.parse(strN(it, "c")),
                        str(it, "ls"), (dbl(it, "w") ?: 1.0).toFloat(), str(it, "t"))
                } }
            },
            backgrounds = readModelObjs(o, "backgrounds", prev?.backgrounds) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    Background(int(it, "a") ?: -1, int(it, "b") ?: -1, ChartColors.parse(strN(it, "c")))
                } }
            },
            barColors = run {
                // Each entry is an [index, color] pair; the array replaces all bar colors, and
                // bars it does not list keep IntArray's 0.
                val arr = o["barColors"] as? JsonArray
                if (arr != null && arr.isNotEmpty()) {
                    IntArray(n).also { cols ->
                        arr.forEach { el ->
                            val pair = el as? JsonArray ?: return@forEach
                            val i = int(pair[0])
                            // Out-of-range indices are ignored.
                            if (i in cols.indices) cols[i] = ChartColors.parse(strN(pair[1]))
                        }
                    }
                } else prev?.barColors?.takeIf { it.size == n }
            },
            lines = readModelObjs(o, "lines", prev?.lines) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let { readSeg(it) } }
            },
            boxes = readModelObjs(o, "boxes", prev?.boxes) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    BoxObj(dbl(it, "l") ?: Double.NaN, dbl(it, "r") ?: Double.NaN,
                        dbl(it, "t") ?: Double.NaN, dbl(it, "b") ?: Double.NaN,
                        ChartColors.parse(strN(it, "bg")), ChartColors.parse(strN(it, "bc")),
                        (dbl(it, "bw") ?: 1.0).toFloat(), str(it, "bs"), str(it, "ex"),
                        str(it, "tx"), ChartColors.parse(strN(it, "tc")), str(it, "ha"), str(it, "va"))
                } }
            },
            labels = readModelObjs(o, "labels", prev?.labels) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    LabelObj(dbl(it, "x") ?: Double.NaN, dbl(it, "y") ?: Double.NaN,
                        str(it, "yl"), str(it, "st"), ChartColors.parse(strN(it, "c")),
                        str(it, "tx"), ChartColors.parse(strN(it, "tc")), str(it, "sz"))
                } }
            },
            polys = readModelObjs(o, "polylines", prev?.polys) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    // Points arrive as [x, y] pairs.
                    val p = arr(it, "p")
                    Poly(
                        DoubleArray(p.size) { i -> dbl((p[i] as JsonArray)[0]) },
                        DoubleArray(p.size) { i -> dbl((p[i] as JsonArray)[1]) },
                        ChartColors.parse(strN(it, "c")),
                        (dbl(it, "w") ?: 1.0).toFloat(), str(it, "ls"),
                        bool(it, "cl") == true, ChartColors.parse(strN(it, "fc")),
                    )
                } }
            },
            lineFills = readModelObjs(o, "linefills", prev?.lineFills) { a ->
                a.mapNotNull { el ->
                    val it = el as? JsonObject ?: return@mapNotNull null
                    // A line fill is dropped if either segment is missing.
                    val A = (it["a"] as? JsonObject)?.let { x -> readSeg(x) }
                    val B = (it["b"] as? JsonObject)?.let { x -> readSeg(x) }
                    if (A == null || B == null) null
                    else LineFill(A, B, ChartColors.parse(strN(it, "c")))
                }
            },
            tables = readModelObjs(o, "tables", prev?.tables) { a ->
                a.mapNotNull { el -> (el as? JsonObject)?.let {
                    // A row that is not an array becomes an empty row, and a cell that is not an
                    // array becomes a null entry.
                    TableObj(
                        str(it, "pos"), ChartColors.parse(strN(it, "bg")),
                        arr(it, "cells").map { row ->
                            (row as? JsonArray)?.map { c ->
                                (c as? JsonArray)?.let { tc ->
                                    TableCell(strN(tc[0]) ?: "",
                                        ChartColors.parse(strN(tc[1])),
                                        ChartColors.parse(strN(tc[2])))
                                }
                            } ?: emptyList()
                        },
                    )
                } }
            },
        )
    }

    /** Read a model object list from the frame, or fall back to the
     * baseline when the frame does not carry it. */
    private inline fun <T> readModelObjs(
        o: JsonObject,
        name: String,
        old: List<T>?,
        read: (JsonArray) -> List<T>,
    ): List<T> = (o[name] as? JsonArray)?.let(read) ?: old ?: emptyList()

    /**
     * With a baseline, the series is patched from "off"; without one, it is built fresh over n
     * points.
     */
    private fun readSeries(s: JsonObject, n: Int, prev: Series?): Series? {
        val off = int(s, "off") ?: 0
        // "same" reuses the baseline object as is, ignoring any values sent with it.
        if (prev != null && bool(s, "same") == true) return prev
        val vals = s["v"] as? JsonArray
        val pcs = s["pc"] as? JsonArray
        val values: DoubleArray
        var colors: IntArray?
        if (prev == null) {
            // A new series must start at 0; points it does not supply stay NaN.
            if (off != 0) return null
            values = DoubleArray(n) { Double.NaN }
            colors = null
        } else {
            // The baseline must match the bar count, or the model fails.
            if (prev.values.size != n) return null
            values = prev.values.copyOf()
            // The copy keeps the baseline's colors unchanged.
            colors = prev.colors?.copyOf()
        }
        if (vals != null) {
            for (k in vals.indices) {
                val i = off + k
                // Values past n are dropped, unlike bars, which reject the frame; for example, off
                // = 98 with 5 values and n = 100 writes only 98 and 99.
                if (i < n) values[i] = dbl(vals[k])
            }
        }
        if (pcs != null) {
            // The color array is created on first need; indices never set stay 0.
            val cols = colors ?: IntArray(n).also { colors = it }
            for (k in pcs.indices) {
                val i = off + k
                if (i < n) cols[i] = ChartColors.parse(strN(pcs[k]))
            }
        }
        // When the baseline has markers, the frame's "m" array is not read.
        val markers = prev?.markers ?: arr(s, "m").mapNotNull { el ->
            (el as? JsonArray)?.let {
                Marker(
                    int(it[0]), strN(it[1]) ?: "", strN(it[2]) ?: "",
                    ChartColors.parse(strN(it[3])), strN(it[4]) ?: "", strN(it[5]) ?: "",
                )
            }
        }
        // With a baseline, each style field comes from it, and the frame's values for those fields
        // are not read.
        return Series(
            id = str(s, "id"),
            kind = prev?.kind ?: str(s, "k"),
            color = prev?.color ?: ChartColors.parse(strN(s, "c")),
            width = prev?.width ?: (dbl(s, "w") ?: 1.0).toFloat(),
            style = prev?.style ?: str(s, "ls"),
            base = prev?.base ?: (dbl(s, "base") ?: 0.0),
            hidden = prev?.hidden ?: (int(s, "hide") == 1),
            title = prev?.title ?: str(s, "title"),
            values = values, colors = colors, markers = markers,
        )
    }

    /**
     * Each point is a [time, price] pair.
     */
    private fun readDrawings(a: JsonArray): List<Drawing> = a.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val pts = arr(o, "a")
        Drawing(
            id = str(o, "id"), type = str(o, "type"),
            pane = (str(o, "pane")).ifEmpty { "price" },
            times = LongArray(pts.size) { long((pts[it] as JsonArray)[0]) },
            prices = DoubleArray(pts.size) { dbl((pts[it] as JsonArray)[1]) },
            color = ChartColors.parse(strN(o, "c")),
            width = (dbl(o, "w") ?: 1.0).toFloat(),
            style = str(o, "ls"),
            fill = ChartColors.parse(strN(o, "fc")),
        )
    }

    /**
     * Missing coordinates become NaN, and a missing width becomes 1.
     */
    private fun readSeg(x: JsonObject): Seg = Seg(
        dbl(x, "x1") ?: Double.NaN, dbl(x, "y1") ?: Double.NaN,
        dbl(x, "x2") ?: Double.NaN, dbl(x, "y2") ?: Double.NaN,
        ChartColors.parse(strN(x, "c")), (dbl(x, "w") ?: 1.0).toFloat(),
        str(x, "st"), str(x, "ex"),
    )

    // ---- JSON element helpers -----------------------------------------------

    private fun str(o: JsonObject, k: String) = strN(o, k).orEmpty()
    /**
     * Numbers and booleans give null; only JSON strings count.
     */
    private fun strN(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Null when the value is missing or not a whole number in Int range.
     */
    private fun int(o: JsonObject, k: String): Int? = (o[k] as? JsonPrimitive)?.intOrNull
    private fun dbl(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.doubleOrNull
    private fun bool(o: JsonObject, k: String): Boolean? = (o[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * Callers loop over the result directly, so a missing key simply means no items.
     */
    private fun arr(o: JsonObject, k: String): JsonArray = o[k] as? JsonArray ?: JsonArray(emptyList())

    /**
     * Anything non-numeric, including null, reads as NaN.
     */
    private fun dbl(e: JsonElement): Double = when (e) {
        is JsonNull -> Double.NaN
        is JsonPrimitive -> e.doubleOrNull ?: Double.NaN
        else -> Double.NaN
    }
    /**
     * Decimal input is cut toward zero, so 1.9 gives 1; non-numbers give 0.
     */
    private fun long(e: JsonElement): Long = (e as? JsonPrimitive)?.let { p ->
        p.longOrNull ?: p.doubleOrNull?.toLong()
    } ?: 0L
    /**
     * -1 marks a missing or non-integer index.
     */
    private fun int(e: JsonElement): Int = (e as? JsonPrimitive)?.intOrNull ?: -1
    private fun strN(e: JsonElement): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Reads positions 0 to n-1 of the array.
     */
    private fun dblArr(a: JsonArray, n: Int) = DoubleArray(n) { dbl(a[it]) }
}
