/*
 * Lays out the Home screen as one scrolling column built from HomeUiState. The only state it holds
 * is its own scroll position. Taps leave only through the callbacks onProductSelect, onSymbolClick
 * and WatchActions. WatchRowView draws one watchlist row: it picks a quote from the row's
 * RowState, then derives the price text, the change line and that line's colour from it. Test tags
 * such as "greeting", "data-note", "product:<name>" and "row:<id>" let UI tests find these nodes.
 */
package com.alnofen.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alnofen.app.data.DayPart
import com.alnofen.app.data.formatPct
import com.alnofen.app.data.formatPrice
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.tabular

/** Home: the greeting, the futures-data note, the product cards and the active watchlist. */
@Composable
fun HomeContent(
    state: HomeUiState,
    firstName: String?,
    dayPart: DayPart,
    futuresMarketOpen: Boolean,
    onProductSelect: (Product) -> Unit,
    onSymbolClick: (String) -> Unit,
    actions: WatchActions,
    dataNote: String?,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // For example, an entry named MORNING with firstName "Ada" gives "Good morning, Ada"; a
        // null firstName drops the comma part.
        val greeting = "Good " + dayPart.name.lowercase() + (firstName?.let { ", $it" } ?: "")
        Text(greeting, Modifier.padding(top = 8.dp).testTag("greeting"), style = MaterialTheme.typography.headlineSmall)
        // listOfNotNull drops a null dataNote, leaving only the market sentence; otherwise the two
        // are joined by a single space.
        Text(
            listOfNotNull(if (futuresMarketOpen) "Futures market open." else "Futures market closed.", dataNote).joinToString(" "),
            Modifier.padding(top = 4.dp).testTag("data-note"),
            color = Tz.colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each Product entry gets one card, in declaration order, and equal weights split the
            // row width evenly.
            Product.entries.forEach { p ->
                Card(Modifier.weight(1f).clickable { onProductSelect(p) }.testTag("product:${p.name}")) {
                    Image(painterResource(p.icon), contentDescription = null, modifier = Modifier.size(28.dp))
                    Text(p.title, style = MaterialTheme.typography.labelLarge)
                    Text(p.sub, color = Tz.colors.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        WatchlistHeader(state, actions)
        // The empty prompt appears only after loading has finished; an empty list that is still
        // loading goes to WatchRows instead.
        if (state.rows.isEmpty() && state.loaded) EmptyList(actions.onAdd) else WatchRows(state, onSymbolClick, actions)
    }
}

/** One watchlist row: ticker and name, then the price and the day's change; a failed row shows its stale price. */
@Composable
internal fun WatchRowView(row: WatchRow, onSymbol: (String) -> Unit, modifier: Modifier, actions: List<CustomAccessibilityAction>) {
    val s = row.symbol
    // A failed row still shows its last stale quote; only Loading has none, which makes the price
    // a dash.
    val quote = when (val st = row.state) {
        is RowState.Ready -> st.quote
        is RowState.Failed -> st.stale
        RowState.Loading -> null
    }
    // The whole row opens the symbol by its id. The custom accessibility actions give screen
    // readers the row's other actions.
    Row(
        modifier.fillMaxWidth().heightIn(min = 60.dp).clickable { onSymbol(s.id) }
            .semantics { customActions = actions }.testTag("row:${s.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes the free width, which pushes the price column to the end
        // edge.
        Column(Modifier.weight(1f)) {
            Text(s.chartTicker, style = MaterialTheme.typography.titleSmall)
            Text(s.name, color = Tz.colors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The symbol chooses the number of decimals for this price.
            Text(
                quote?.let { formatPrice(it.last, s.decimalsFor(it.last)) } ?: "—",
                style = MaterialTheme.typography.titleSmall.merge(tabular),
            )
            val pct = quote?.changePct
            // The order matters: Failed is tested first, so a stale quote reads "stale" rather
            // than its percentage. A Ready row without changePct shows nothing.
            Text(
                when {
                    row.state is RowState.Failed -> "stale"
                    // A non-null pct means quote is non-null too; a quote that is not realtime
                    // gets " · delayed" appended.
                    pct != null -> formatPct(pct) + if (quote.realtime) "" else " · delayed"
                    row.state is RowState.Loading -> "loading"
                    else -> ""
                },
                color = when {
                    // Stale or missing changes are muted; a change of exactly zero counts as up.
                    row.state is RowState.Failed || pct == null -> Tz.colors.muted
                    pct >= 0 -> Tz.colors.up
                    else -> Tz.colors.down
                },
                style = MaterialTheme.typography.labelSmall.merge(tabular),
            )
        }
    }
}
