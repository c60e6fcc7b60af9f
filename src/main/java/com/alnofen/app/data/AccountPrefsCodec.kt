package com.alnofen.app.data

/**
 * Pure mapping <-> prefs/app document data model. Separated from
 * [AccountPrefsSync] so the shape has no Firebase dependency.
 */
object AccountPrefsCodec {
    const val MOBILE_STYLE = "mobileChartStyle"
    const val MOBILE_TF = "mobileDefaultTf"
    const val THEME = "theme"

    /**
     * Any style outside this set reads as null and is not applied.
     */
    private val STYLES = setOf("CANDLES", "BARS", "LINE", "AREA")

    fun styleOf(v: Map<String, Any?>): String? =
        (v[MOBILE_STYLE] as? String)?.takeIf { it in STYLES }

    /**
     * Only "day" and "night" map to a mode; any other value, or none, gives null.
     */
    fun themeOf(v: Map<String, Any?>): ThemeMode? = when (v[THEME] as? String) {
        "day" -> ThemeMode.LIGHT
        "night" -> ThemeMode.DARK
        else -> null
    }

    /** Cloud value for a forced mode; SYSTEM has no day/night equivalent (no push). */
    fun themeValue(m: ThemeMode): String? = when (m) {
        ThemeMode.LIGHT -> "day"
        ThemeMode.DARK -> "night"
        ThemeMode.SYSTEM -> null
    }

    /**
     * Needs an exact enum name match; an unknown name gives null.
     */
    fun tfOf(v: Map<String, Any?>): Timeframe? =
        (v[MOBILE_TF] as? String)?.let { s -> Timeframe.entries.firstOrNull { it.name == s } }

    /** One timestamped merge-write body for a single setting. */
    fun body(id: String, value: String?, ts: Any): Map<String, Any> = mapOf(
        "v" to mapOf(id to value),
        "t" to mapOf(id to ts),
        "updatedAt" to ts,
    )
}
