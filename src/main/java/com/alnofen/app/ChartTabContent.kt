/*
 * Renders the chart route for one navigation destination, reading the active watchlist's symbols
 * and the default timeframe from shared state on each composition. A trade opener and a snapshot
 * handler are built once per dependency and passed to ChartRoute along with the injected chart
 * objects.
 */
package com.alnofen.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import com.alnofen.app.data.Timeframe
import com.alnofen.app.ui.chart.ChartRoute
import com.alnofen.app.ui.chart.ChartViewModel
import com.alnofen.app.ui.chart.ChartWeb
import com.alnofen.app.ui.common.TopNotes
import com.alnofen.app.ui.home.HomeUiState
import com.alnofen.app.ui.trade.TradeViewModel

/** The Charts tab: the chart route fed by the active watchlist. */
internal class ChartTabContent(
    private val chartWeb: ChartWeb,
    private val chartVm: ChartViewModel,
    private val dark: Boolean,
    private val snack: TopNotes,
    private val tradeOpen: MutableState<Boolean>,
    private val tradeVm: TradeViewModel,
    private val homeState: State<HomeUiState>,
    private val defaultTf: State<Timeframe>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // With no active watchlist, the chart gets an empty symbol list rather than null.
        val feedSymbols = homeState.value.active?.symbols.orEmpty()
        val tf = defaultTf.value
        // Keyed on tradeOpen, so ChartRoute keeps the same callback across recompositions; calling
        // it only sets the shared flag to true.
        val onOpenTrade = remember(tradeOpen) { { tradeOpen.value = true } }
        val onSnapshot = remember(tradeVm) { tradeVm::onSnapshot }
        ChartRoute(
            chartWeb,
            chartVm,
            dark,
            snack,
            symbols = feedSymbols,
            defaultTf = tf,
            onTrade = onOpenTrade,
            onPaper = onSnapshot,
        )
    }
}
