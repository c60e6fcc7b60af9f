/*
 * Builds the navigation destination for the trade screen as a composable lambda that collects the
 * trade view model's state, starts chart polling with a snapshot reference to that view model, and
 * stacks the trade UI over a full-size chart. Every UI callback is remembered and handed to
 * TradeContent through one TradeActions bundle; those that trade turn view-model output into JS
 * for chartWeb.
 */
package com.alnofen.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

import com.alnofen.app.data.jsString
import com.alnofen.app.ui.chart.ChartHost
import com.alnofen.app.ui.chart.ChartPolling
import com.alnofen.app.ui.chart.ChartViewModel
import com.alnofen.app.ui.chart.ChartWeb
import com.alnofen.app.ui.common.TopNotes
import com.alnofen.app.ui.nav.Tab
import com.alnofen.app.ui.trade.TradeActions
import com.alnofen.app.ui.trade.TradeContent
import com.alnofen.app.ui.trade.TradeViewModel

// Trade route: the chart WebView fills the screen with the trade UI on top.
// Order, scalp, DOM, close and cancel calls are sent as JS through the shared chartWeb.
fun tradeChartsDestination(
    tradeVm: TradeViewModel,
    chartWeb: ChartWeb,
    chartVm: ChartViewModel,
    snack: TopNotes,
    dark: Boolean,
    goTab: (Tab) -> Unit,
    confirmFlatten: MutableState<Boolean>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val ts by tradeVm.state.collectAsState()
    val chartPoll = remember(tradeVm) { TradeSnapshotRef(tradeVm) }
    ChartPolling(chartWeb, chartVm, snack, chartPoll)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Chart underneath, trade content drawn over it.
        ChartHost(chartWeb, dark, false, Modifier.fillMaxSize())
        // Keying remember on tradeVm keeps these callback objects stable across recompositions, so
        // they are rebuilt only when a different view model is passed in.
        val onType = remember(tradeVm) { TradeOrderTypeRef(tradeVm) }
        val onPrice = remember(tradeVm) { TradePriceTextRef(tradeVm) }
        val onPriceStep = remember(tradeVm) { TradeStepPriceRef(tradeVm) }
        val onQty = remember(tradeVm) { TradeStepQtyRef(tradeVm) }
        val onBracket = remember(tradeVm) { TradeStepBracketRef(tradeVm) }
        // orderCall yields the JS text or null; on null nothing reaches the chart, so an order the
        // view model rejects is dropped silently here.
        val onOrderBuy = remember(tradeVm, chartWeb) { fun() { tradeVm.orderCall("buy")?.let { chartWeb.call(it) } } }
        val onOrderSell = remember(tradeVm, chartWeb) { fun() { tradeVm.orderCall("sell")?.let { chartWeb.call(it) } } }
        // Flatten only raises the confirmation flag; no JS is sent until whatever reads
        // confirmFlatten acts on it.
        val onRequestFlatten = remember { fun() { confirmFlatten.value = true } }
        val onPaperOn = remember(chartWeb) { fun() { chartWeb.call("TZB.paperOn()") } }
        // The ticker goes through jsString before being spliced into the call text, while a cancel
        // id below is inserted as a bare number.
        val onClose = remember(chartWeb) { fun(tkr: String) { chartWeb.call("TZB.close(" + jsString(tkr) + ")") } }
        val onCancelOrder = remember(chartWeb) { fun(id: Long) { chartWeb.call("TZB.cancel($id)") } }
        // The tab switch happens before the search call, so the charts tab is requested first.
        val onChartSearch = remember(goTab, chartWeb) { fun() { goTab(Tab.CHARTS); chartWeb.call("TZB.search()") } }
        val onTab = remember(tradeVm) { TradeTabRef(tradeVm) }
        val onScalpBuy = remember(tradeVm, chartWeb) { fun() { tradeVm.scalpCall("buy")?.let { chartWeb.call(it) } } }
        val onScalpSell = remember(tradeVm, chartWeb) { fun() { tradeVm.scalpCall("sell")?.let { chartWeb.call(it) } } }
        val onDom = remember(tradeVm, chartWeb) { fun(side: String, bucket: Double) { tradeVm.domCall(side, bucket)?.let { chartWeb.call(it) } } }
        // TradeActions takes these callbacks by position, so this order must match its parameter
        // order exactly.
        TradeContent(ts, TradeActions(
            onType, onPrice, onPriceStep, onQty, onBracket, onOrderBuy, onOrderSell,
            onRequestFlatten, onPaperOn, onClose, onCancelOrder, onChartSearch,
            onTab, onScalpBuy, onScalpSell, onDom
        ), Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
    }  // /Box
}
