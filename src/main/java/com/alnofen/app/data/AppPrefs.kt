/*
 * Persists user preferences in private SharedPreferences and mirrors theme, default timeframe and
 * chart style as StateFlows. Each setter updates its flow, saves asynchronously via apply, then
 * may pass a synced key and value to onChange. Active watchlist ids are read and written directly,
 * without a flow.
 */
package com.alnofen.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppPrefs(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name falls back to SYSTEM.
     */
    private val _theme = MutableStateFlow(
        ThemeMode.entries.find { it.name == prefs.getString("theme", null) } ?: ThemeMode.SYSTEM
    )
    val theme: StateFlow<ThemeMode> = _theme.asStateFlow()
    fun setTheme(m: ThemeMode) {
        _theme.value = m; prefs.edit().putString("theme", m.name).apply()
        // Theme is only reported when the codec maps it to a value; a null result skips the sync.
        AccountPrefsCodec.themeValue(m)?.let { onChange?.invoke("theme", it) }
    }
    /** Called with the synced key and its new value after a preference changes. */
    var onChange: ((field: String, value: String) -> Unit)? = null

    private val _tf = MutableStateFlow(
        Timeframe.entries.find { it.name == prefs.getString("default_tf", null) } ?: Timeframe.M5
    )
    val defaultTf: StateFlow<Timeframe> = _tf.asStateFlow()
    fun setDefaultTf(t: Timeframe) {
        _tf.value = t; prefs.edit().putString("default_tf", t.name).apply()
        onChange?.invoke("mobileDefaultTf", t.name)
    }
    /** Whether a default timeframe was explicitly chosen. */
    fun hasDefaultTf(): Boolean = prefs.contains("default_tf")

    private val _style = MutableStateFlow(prefs.getString("chart_style", null))
    val chartStyle: StateFlow<String?> = _style.asStateFlow()
    fun setChartStyle(name: String) {
        _style.value = name; prefs.edit().putString("chart_style", name).apply()
        onChange?.invoke("mobileChartStyle", name)
    }

    /**
     * A null uid uses the guest key, so each user keeps a separate active list id.
     */
    fun activeList(uid: String?): String? = prefs.getString("wl_active_${uid ?: "guest"}", null)
    fun setActiveList(uid: String?, id: String) { prefs.edit().putString("wl_active_${uid ?: "guest"}", id).apply() }
}
