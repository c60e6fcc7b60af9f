package com.alnofen.app

import com.alnofen.app.ui.chart.ChartWeb

/**
 * Passes only s and e, so job's trailing default applies.
 */
private suspend fun homeChartJob(web: ChartWeb, s: String, e: String): String? {
        return web.job(s, e)
    }

// Adapted reference to ChartWeb.job with its trailing default argument.
internal class HomeChartJobRef(private val web: ChartWeb) : suspend (String, String) -> String? { override suspend fun invoke(s: String, e: String): String? =
        homeChartJob(web, s, e)
}
