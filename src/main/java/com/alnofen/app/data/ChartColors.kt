/*
 * Turns CSS colour text into packed ARGB ints through one shared memo. parse checks the cache
 * first, then trims and decodes, and stores every result, including the 0 for text that fails to
 * parse. decode tries the hex forms first, then the first rgb()/rgba() match.
 */
package com.alnofen.app.data

/** Parse a CSS colour (#rgb, #rrggbb, #rrggbbaa, rgb(), rgba()) into an Android ARGB int,
 *  memoised; unparseable input gives 0. */
internal object ChartColors {
    private val cache = HashMap<String, Int>()

    fun parse(s: String?): Int {
        if (s.isNullOrEmpty()) return 0
        cache[s]?.let { return it }                 // incl. "unparseable" = 0 (negative-cached)
        val out = runCatching { decode(s.trim()) }.getOrDefault(0)
        if (cache.size > 2048) cache.clear()        // cap the cache size
        cache[s] = out
        return out
    }

    private fun decode(s: String): Int {
        if (s.startsWith("#")) {
            val h = s.substring(1)
            return when (h.length) {
                // Multiplying each short hex digit by 17 doubles it, so "#f80" gives r=255, g=136,
                // b=0, fully opaque.
                3 -> { val r = h[0].digitToInt(16) * 17; val g = h[1].digitToInt(16) * 17; val b = h[2].digitToInt(16) * 17; argb(0xFF, r, g, b) }
                6 -> (0xFF000000 or h.toLong(16)).toInt()
                // CSS puts alpha last in #rrggbbaa, so the trailing pair moves to the top byte.
                8 -> { val rgb = h.substring(0, 6).toLong(16); val a = h.substring(6).toInt(16); ((a.toLong() shl 24) or rgb).toInt() }
                else -> 0
            }
        }
        val m = Regex("""rgba?\(([^)]*)\)""").find(s) ?: return 0
        val p = m.groupValues[1].split(',').map { it.trim() }
        if (p.size < 3) return 0
        // CSS alpha is a 0..1 fraction, so 0.5 becomes 128.
        val a = if (p.size >= 4) Math.round(p[3].toDouble() * 0xFF).toInt().coerceIn(0, 0xFF) else 0xFF
        return argb(a, p[0].toDouble().toInt(), p[1].toDouble().toInt(), p[2].toDouble().toInt())
    }

    private fun argb(a: Int, r: Int, g: Int, b: Int): Int = (a shl 24) or (r shl 16) or (g shl 8) or b
}
