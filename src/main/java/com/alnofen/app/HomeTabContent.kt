/*
 * Layers a full-size chart pane under the home screen for one navigation destination, with chart
 * polling kept running beside it. The current user and data access are read from shared state, and
 * three remembered callbacks are passed to HomeRoute: one opens the add dialog, one routes a
 * chosen product, and one opens a symbol on the chart before switching tabs.
 */
package com.alnofen.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.alnofen.app.auth.TzUser
import com.alnofen.app.data.DataAccess
import com.alnofen.app.data.WatchSymbol
import com.alnofen.app.data.chartIdFor
import com.alnofen.app.ui.chart.ChartHost
import com.alnofen.app.ui.chart.ChartPolling
import com.alnofen.app.ui.chart.ChartViewModel
import com.alnofen.app.ui.chart.ChartWeb
import com.alnofen.app.ui.common.TopNotes
import com.alnofen.app.ui.home.HomeViewModel
import com.alnofen.app.ui.home.Product
import com.alnofen.app.ui.nav.Tab

/** The Home tab: chart pane underneath, home UI above. */
internal class HomeTabContent(
    private val chartWeb: ChartWeb,
    private val dark: Boolean,
    private val chartVm: ChartViewModel,
    private val snack: TopNotes,
    private val homeVm: HomeViewModel,
    private val addOpen: MutableState<Boolean>,
    private val openWeb: (String) -> Unit,
    private val nav: NavHostController,
    private val goTab: (Tab) -> Unit,
    private val user: State<TzUser?>,
    private val data: MutableState<DataAccess>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        Box(Modifier.fillMaxSize()) {
            // Drawn first, so HomeRoute, added later in the same Box, sits above the chart.
            ChartHost(chartWeb, dark, false, Modifier.fillMaxSize())
            ChartPolling(chartWeb, chartVm, snack)
            val u = user.value
            val access = data.value
            val onAdd = remember(addOpen) { { addOpen.value = true } }
            // Each product goes to its own destination: one web page by relative path, one nav
            // route kept single-top so repeated taps don't stack copies, and two tab switches.
            val onProduct =
                remember(openWeb, nav, goTab) {
                    { p: Product ->
                        when (p) {
                            Product.KRONOS -> openWeb("/replay.html")
                            Product.OMEGA -> nav.navigate("omega") { launchSingleTop = true }
                            Product.MENTIS -> goTab(Tab.LEARN)
                            Product.NEMESIS -> goTab(Tab.JOURNAL)
                        }
                    }
                }
            // The symbol is handed to chartVm before the switch to the Charts tab, and pct, which
            // may be null, is passed through unchanged.
            val onSymbol =
                remember(chartVm, goTab) {
                    { sym: WatchSymbol, pct: Double? ->
                        chartVm.openSymbol(chartIdFor(sym), sym.chartTicker, pct)
                        goTab(Tab.CHARTS)
                    }
                }
            HomeRoute(u, homeVm, access, onAdd, onProduct, onSymbol)
        }
    }
}
