/*
 * Renders the paper-trading screen as one scrolling column built entirely from TradeUiState, and
 * sends every tap or edit to a TradeActions callback instead of changing any state here. The
 * selected PanelTab decides which panel sits under the shared quantity Stepper: market
 * SideButtons, the Dom price ladder, or the OrderTicket. Positions, working orders and closed
 * trades are drawn as Line rows under Section headers. Stepper, SideButtons, Section and Line are
 * small layout helpers shared by these panels. Tests find nodes by the test tags set here, such as
 * trade-symbol, tab:NAME, qty, buy, sell, dom-buy:k, price, sl, tp and flatten, so renaming a tag
 * changes what they find.
 */
package com.alnofen.app.ui.trade

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alnofen.app.data.OrderType
import com.alnofen.app.data.money
import com.alnofen.app.data.priceText
import com.alnofen.app.data.qtyText
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.tabular

/**
 * The paper-trading panel: account, the Scalp / DOM / Order panels, open positions, working
 * orders and closed trades, all from the page's paper snapshot.
 */
@Composable
internal fun TradeContent(state: TradeUiState, actions: TradeActions, modifier: Modifier = Modifier) {
    // Every price, position, order and trade below is read from this one snapshot, so a single
    // recomposition shows one consistent picture.
    val snap = state.snap
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = actions.onSymbol, modifier = Modifier.weight(1f).testTag("trade-symbol")) {
                // An empty ticker shows a prompt instead of a blank label, so the tap target for
                // picking an instrument is always visible.
                Text(state.ticker.ifEmpty { "Pick an instrument" }, style = MaterialTheme.typography.titleLarge)
            }
            // The tabular style keeps each digit the same width, so the header does not shift as
            // the last price changes.
            Text(priceText(snap.last, state.decimals), style = MaterialTheme.typography.titleMedium.merge(tabular))
        }
        // The account line is drawn only when the snapshot has an account; only the day figure is
        // formatted with sign = true, unlike balance and equity.
        snap.acct?.let { a ->
            Text(
                "Balance ${money(a.balance)} · Equity ${money(a.equity)} · Day ${money(a.dayPnl, sign = true)}",
                Modifier.testTag("trade-account"), style = MaterialTheme.typography.bodySmall.merge(tabular),
            )
        }
        // The switch-on button appears only while snap.on is false; the tabs and panels below are
        // drawn either way.
        if (!snap.on) {
            OutlinedButton(onClick = actions.onPaperOn, modifier = Modifier.testTag("paper-on")) { Text("Turn paper trading on") }
        }
        // selectedTabIndex is the enum ordinal, and the tabs are emitted from the same
        // PanelTab.entries list, so the highlighted tab always matches state.tab.
        TabRow(selectedTabIndex = state.tab.ordinal) {
            PanelTab.entries.forEach { t -> Tab(state.tab == t, { actions.onTab(t) }, text = { Text(t.label) }, modifier = Modifier.testTag("tab:${t.name}")) }
        }
        // The quantity stepper sits above the panel switch, so all three panels use the one ticket
        // quantity; it sends -1 or +1 to onQty.
        Stepper("Qty", qtyText(state.ticket.qty), "qty", actions.onQty)
        // This when covers every PanelTab entry, so adding an entry needs a new branch here.
        when (state.tab) {
            // Scalp orders are gated by canMarket, while the order ticket's Buy and Sell use
            // canTrade.
            PanelTab.SCALP -> SideButtons("Buy market", "Sell market", state.canMarket, actions.onScalpBuy, actions.onScalpSell)
            PanelTab.DOM -> Dom(state, actions)
            PanelTab.ORDER -> OrderTicket(state, actions)
        }
        Section("Positions")
        // Close is keyed by symbol, so it acts on the whole position in p.sym.
        snap.positions.forEach { p ->
            Line("${p.side} ${qtyText(p.qty)} ${p.sym} @ ${priceText(p.avg, state.decimals)}", money(p.pnl, sign = true), "Close") { actions.onClose(p.sym) }
        }
        Section("Working orders")
        // Working orders have an empty value column, and Cancel is keyed by the order id, not by
        // the symbol.
        snap.orders.forEach { o ->
            Line("${o.side} ${o.type} ${qtyText(o.qty)} ${o.sym} @ ${priceText(o.price, state.decimals)}", "", "Cancel") { actions.onCancel(o.id) }
        }
        Section("Closed trades")
        // A null action makes Line draw no button, so the empty lambda passed for closed trades is
        // never called.
        snap.trades.forEach { t -> Line("${t.side} ${qtyText(t.qty)} ${t.sym} ${priceText(t.entry, state.decimals)} → ${priceText(t.exit, state.decimals)}", money(t.pnl, sign = true), null) {} }
        // Flatten is enabled when there is at least one position or at least one working order;
        // with both lists empty it stays disabled.
        OutlinedButton(onClick = actions.onFlatten, enabled = snap.positions.isNotEmpty() || snap.orders.isNotEmpty(), modifier = Modifier.testTag("flatten")) {
            Text("Flatten all")
        }
    }
}

/**
 * Draws the order panel: a chip row selects the OrderType, a price row appears for every type
 * except MARKET, stop-loss and take-profit steppers are counted in ticks, and Buy and Sell are
 * enabled by canTrade.
 */
@Composable
private fun OrderTicket(state: TradeUiState, actions: TradeActions) {
    val t = state.ticket
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per OrderType entry, and each chip's tag uses the type's id rather
        // than its label.
        OrderType.entries.forEach { o -> FilterChip(t.type == o, { actions.onType(o) }, { Text(o.label) }, Modifier.testTag("type:${o.id}")) }
    }
    if (t.type != OrderType.MARKET) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { actions.onPriceStep(-1) }, modifier = Modifier.testTag("price-")) { Text("−") }
            // The field shows the raw priceText, so partly typed input stays as typed; each edit
            // goes to onPrice, and the buttons on either side send -1 or +1 to onPriceStep.
            OutlinedTextField(t.priceText, actions.onPrice, Modifier.weight(1f).testTag("price"), label = { Text("Price") }, singleLine = true)
            TextButton(onClick = { actions.onPriceStep(1) }, modifier = Modifier.testTag("price+")) { Text("+") }
        }
    }
    // The preview price is worked out for the buy side only. When state.sl("buy") returns null,
    // only the tick count is shown; for example, with 8 ticks this reads "8 ticks".
    // onBracket(false, step) adjusts the stop loss and onBracket(true, step) the take profit.
    Stepper("Stop loss", "${t.slTicks} ticks" + (state.sl("buy")?.let { " · " + priceText(it, state.decimals) } ?: ""), "sl") { actions.onBracket(false, it) }
    Stepper("Take profit", "${t.tpTicks} ticks" + (state.tp("buy")?.let { " · " + priceText(it, state.decimals) } ?: ""), "tp") { actions.onBracket(true, it) }
    SideButtons("Buy", "Sell", state.canTrade, actions.onBuy, actions.onSell)
}

/** A price ladder around the last price: a click on a side places a limit order at that price. */
@Composable
private fun Dom(state: TradeUiState, actions: TradeActions) {
    val last = state.snap.last
    val tick = state.spec?.tick
    // A ladder cannot be built without both a last price and the instrument's tick size, so a
    // waiting note is shown and the function returns early.
    if (last == null || tick == null) { Text("Waiting for prices…", color = Tz.colors.muted); return }
    // The ladder is centred on the last price snapped to the tick grid, so the middle rung is a
    // price that can actually be traded.
    val mid = com.alnofen.app.data.roundTick(last, tick)
    (5 downTo -5).forEach { k ->
        val px = com.alnofen.app.data.roundTick(mid + k * tick, tick)
        // There are eleven rungs, from k = 5 down to -5, with the highest price at the top. Each
        // price is mid + k * tick, snapped again by roundTick; for example, mid 100.00 with tick
        // 0.25 gives 101.25 at the top down to 98.75 at the bottom.
        Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Buy and Sell cells respond only while canMarket is true; a tap sends the side
            // string and that rung's price to onDom. The tag carries k, so a test can pick a rung
            // by its offset from the centre.
            Text("Buy", Modifier.weight(1f).clickable(enabled = state.canMarket) { actions.onDom("buy", px) }.testTag("dom-buy:$k"), color = Tz.colors.up)
            Text(priceText(px, state.decimals), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium.merge(tabular))
            Text("Sell", Modifier.weight(1f).clickable(enabled = state.canMarket) { actions.onDom("sell", px) }.testTag("dom-sell:$k"), color = Tz.colors.down)
        }
    }
}

/**
 * Draws a label followed by −, the value and +; the buttons send -1 or +1 to onStep, and the three
 * tags are built from one prefix as tag-, tag and tag+, so each caller needs its own prefix.
 */
@Composable
private fun Stepper(label: String, value: String, tag: String, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton(onClick = { onStep(-1) }, modifier = Modifier.testTag("$tag-")) { Text("−") }
        Text(value, Modifier.testTag(tag), style = MaterialTheme.typography.bodyMedium.merge(tabular))
        TextButton(onClick = { onStep(1) }, modifier = Modifier.testTag("$tag+")) { Text("+") }
    }
}

/**
 * Both buttons share one enabled flag, and their tags are fixed as buy and sell; this works
 * because TradeContent shows only one panel, and so one pair, at a time.
 */
@Composable
private fun SideButtons(buy: String, sell: String, enabled: Boolean, onBuy: () -> Unit, onSell: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onBuy, enabled = enabled, modifier = Modifier.weight(1f).testTag("buy")) { Text(buy) }
        Button(onClick = onSell, enabled = enabled, modifier = Modifier.weight(1f).testTag("sell")) { Text(sell) }
    }
}

/**
 * Draws a panel heading with extra space above it, to separate it from the rows of the section
 * before.
 */
@Composable
private fun Section(title: String) = Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)

/**
 * Draws a list row: the text takes all the spare width, the value sits at the end in tabular
 * digits, and the button appears only when action is not null.
 */
@Composable
private fun Line(text: String, value: String, action: String?, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall.merge(tabular))
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}
