package com.alnofen.app.ui.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alnofen.app.data.Timeframe
import com.alnofen.app.data.canonicalId
import com.alnofen.app.data.formatPct
import com.alnofen.app.data.symbolOf
import com.alnofen.app.ui.common.SlimPill
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.tabular

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * The Live Chart screen: a compact top bar (back, one-line title with the live price and daily
 * change, alerts, fullscreen, more) above a full-bleed chart, with the symbol/timeframe wheels,
 * the tool buttons and the `Trade` pill in a bottom bar that hides in fullscreen.
 */

/** True when the window is narrower than 400dp. */
@Composable
fun compactChart(): Boolean {
    val density = LocalDensity.current
    val widthPx = LocalWindowInfo.current.containerSize.width
    // The container width arrives in pixels and is converted to dp. For example, 1080px at density
    // 3 is 360dp, which counts as compact.
    return with(density) { widthPx.toDp() } < 400.dp
}

/** Height of one wheel row; the wheel shows two rows. */
val WHEEL_ROW = 24.dp
/**
 * Two rows of 24dp give a 48dp wheel.
 */
val WHEEL_H = WHEEL_ROW * 2

/** Height of the bottom bar that carries the wheels. */
val WHEEL_BAR_H = 56.dp

/** The display title for [symbolId], canonicalised first so a bare ticker still resolves. */
fun chartTitle(symbolId: String): String =
    if (symbolId.isEmpty()) "" else symbolOf(canonicalId(symbolId)).title

/**
 * The top bar of the chart: a back control, a single-line instrument header (name + last price
 * + daily % from [ChartUiState], trimmed via [ChartViewModel.trimPrice]) that opens the symbol
 * picker, and the alerts, fullscreen and overflow actions. [menu] is drawn in a `Box` together
 * with the overflow button so it can anchor to it.
 */
@Composable
fun ChartTopBar(
    onBack: () -> Unit,
    onFullscreen: () -> Unit,
    onMore: () -> Unit,
    onAlerts: () -> Unit = {},
    state: ChartUiState = ChartUiState(),
    onSymbol: () -> Unit = {},
    menu: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(64.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) { Text("Back", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
        // The title doubles as a "change symbol" button with at least a 48dp hit area; each line
        // is kept to a single line.
        val title = chartTitle(state.symbolId)
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClickLabel = "Change symbol", role = Role.Button, onClick = { onSymbol() })
                .padding(horizontal = 4.dp)
                .semantics(mergeDescendants = true) {
                    heading()
                    // Before the symbol resolves the title is empty, so the spoken label says
                    // "Loading".
                    contentDescription = "${title.ifEmpty { "Loading" }}. Change symbol"
                }
                .testTag("chart-title"),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title.ifEmpty { "—" },
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = state.last?.let { ChartViewModel.trimPrice(it) } ?: " ",
                    color = Tz.colors.muted,
                    style = MaterialTheme.typography.labelMedium.merge(tabular).copy(
                        fontWeight = FontWeight.Normal,
                    ),
                    maxLines = 1,
                )
                state.changePct?.let { pct ->
                    Text(
                        text = "  ${formatPct(pct)}",
                        color = if (pct < 0) Tz.colors.down else Tz.colors.up,
                        style = MaterialTheme.typography.labelMedium.merge(tabular),
                        maxLines = 1,
                    )
                }
            }
        }
        IconButton(onClick = onAlerts, modifier = Modifier.size(48.dp).testTag("chart-alerts")) { Text("Alert", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
        IconButton(onClick = onFullscreen, modifier = Modifier.size(48.dp).testTag("chart-full")) { Text("Full", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
        Box {
            IconButton(onClick = onMore, modifier = Modifier.size(48.dp).testTag("chart-more")) { Text("More", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
            // The menu sits in the same Box as the overflow button so it anchors to that button.
            menu()
        }
    }
}

/**
 * The chart body: a full-bleed chart surface (`weight(1f)`) filled by the [chart] renderer slot,
 * with the bottom bar below it. In fullscreen the bottom bar is hidden and an exit button sits in
 * the top-end corner of the chart; sample data is flagged with a small label at the bottom start.
 */
@Composable
fun ChartContent(
    state: ChartUiState,
    actions: ChartActions,
    modifier: Modifier = Modifier,
    symbols: List<String> = emptyList(),
    chart: @Composable (Modifier) -> Unit,
) {
    Column(modifier = modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            chart(Modifier.fillMaxSize())
            // Drawn after the chart so the exit button lies on top of it, padded below the status
            // bar.
            if (state.fullscreen) {
                IconButton(
                    onClick = actions.onExitFullscreen,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(4.dp)
                        .size(48.dp)
                        .testTag("chart-exit-full"),
                ) { Text("Exit", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
            }
            if (state.sample) {
                Text(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 8.dp, bottom = 40.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f))
                        .padding(horizontal = 4.dp),
                    text = "Sample data",
                    style = MaterialTheme.typography.labelSmall,
                    color = Tz.colors.muted,
                )
            }
        }
        // Without the bottom bar the weighted chart box takes the whole column height.
        if (!state.fullscreen) ChartPaperRow(state, actions)
        if (!state.fullscreen) ChartBottomBar(state, actions, symbols)
    }
}

/** The chart's own paper controls: paper trading on, or sell / quantity / buy at market and the position. */
@Composable
private fun ChartPaperRow(state: ChartUiState, actions: ChartActions) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(state.position ?: "Paper", Modifier.weight(1f).testTag("chart-position"), style = MaterialTheme.typography.labelMedium, color = Tz.colors.muted)
        if (!state.paperOn) {
            TextButton(onClick = actions.onPaperOn, modifier = Modifier.testTag("chart-paper-on")) { Text("Paper on") }
        } else {
            TextButton(onClick = actions.onSell, modifier = Modifier.testTag("chart-sell")) { Text("Sell") }
            TextButton(onClick = actions.onDec, modifier = Modifier.testTag("chart-qty-")) { Text("−") }
            Text(state.qtyText, Modifier.testTag("chart-qty"), style = MaterialTheme.typography.labelLarge.merge(tabular))
            TextButton(onClick = actions.onInc, modifier = Modifier.testTag("chart-qty+")) { Text("+") }
            TextButton(onClick = actions.onBuy, modifier = Modifier.testTag("chart-buy")) { Text("Buy") }
        }
    }
}

/**
 * The symbol wheel set: [listIds] canonicalised and de-duplicated, with the chart's own symbol
 * prepended when it is not already in the list, so the shown chart always has a face on the wheel.
 */
fun wheelSymbols(listIds: List<String>, chartSymbol: String): List<String> {
    val cur = if (chartSymbol.isEmpty()) "" else canonicalId(chartSymbol)
    val ids = listIds.map(::canonicalId).distinct()
    // The chart symbol is prepended only if missing. List [X, Y] with chart Z gives [Z, X, Y]; an
    // empty chart symbol leaves the de-duplicated list unchanged.
    return if (cur.isNotEmpty() && cur !in ids) listOf(cur) + ids else ids
}

/**
 * The bottom bar of the chart: a hairline, then the symbol wheel (chart ticker) and the timeframe
 * wheel on the left, and the Indicators / Draw tools and the Trade pill on the right.
 */
@Composable
private fun ChartBottomBar(state: ChartUiState, actions: ChartActions, symbols: List<String>) {
    // The wheel set (list + the chart's own symbol), stable across recompositions.
    val ids = remember(symbols, state.symbolId) { wheelSymbols(symbols, state.symbolId) }
    // Canonicalised the same way as wheelSymbols, so indexOf can match an entry in ids.
    val cur = if (state.symbolId.isEmpty()) "" else canonicalId(state.symbolId)
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Tz.colors.hairline),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(WHEEL_BAR_H)
                .padding(start = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The symbol wheel, labelled with each symbol's chart ticker.
            WheelPicker(
                items = ids,
                selected = ids.indexOf(cur).coerceAtLeast(0),
                label = { symbolOf(it).chartTicker },
                width = 104.dp,
                what = "Symbol",
                tag = "wheel-symbol",
                onPick = { i -> actions.onPickSymbol(ids[i]) },
            )
            // The timeframe wheel; nothing is selected while the chart has no timeframe.
            val tfIx = state.tf?.let { Timeframe.entries.indexOf(it) } ?: -1
            WheelPicker(
                items = Timeframe.entries,
                selected = tfIx,
                label = { it.label },
                width = 56.dp,
                what = "Timeframe",
                tag = "wheel-tf",
                onPick = { i -> actions.onTf(Timeframe.entries[i]) },
            )
            Spacer(Modifier.weight(1f))
            IconButton(onClick = actions.onIndicators, modifier = Modifier.size(48.dp).testTag("chart-indicators")) { Text("Ind", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
            IconButton(onClick = actions.onDrawings, modifier = Modifier.size(48.dp).testTag("chart-draw")) { Text("Draw", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
            VerticalDivider(
                modifier = Modifier.height(32.dp).padding(horizontal = 8.dp),
                color = Tz.colors.hairline,
            )
            SlimPill(
                "Trade",
                actions.onTrade,
                Modifier.testTag("chart-trade"),
                desc = "Trade. Paper trading options",
            )
        }
    }
}

/**
 * A select-to-apply wheel picker over [items]: a scrollable [LazyColumn] that snaps to the
 * nearest row and commits via [onPick] only when a scroll settles on a row different from
 * [selected]. The top and bottom of the wheel are faded with gradient veils in the screen
 * background so the centre row stands out.
 */
@Composable
fun <T> WheelPicker(
    items: List<T>,
    selected: Int,
    label: (T) -> String,
    width: Dp,
    what: String,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "wheel",
) {
    // A negative selection such as -1 is not a valid list index, so the wheel starts at row 0
    // instead.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selected.coerceAtLeast(0))
    // Snap flinging makes every fling end on a row boundary, so the settle check reads a whole
    // row.
    val flingBehavior = rememberSnapFlingBehavior(state)
    val scope = rememberCoroutineScope()
    // Read through rememberUpdatedState so the settle collector sees the current values.
    val latestOnPick by rememberUpdatedState(onPick)
    val latestSelected by rememberUpdatedState(selected)
    // The centre row: the first visible row, or the next one once the first is scrolled past its
    // midpoint.
    val centreIndex by remember {
        derivedStateOf {
            val first = state.firstVisibleItemIndex
            val off = state.firstVisibleItemScrollOffset
            // The centre row rounds up once the first row is scrolled past half its height. With
            // 60px rows, an offset of 31 moves the centre to first + 1, while 30 keeps it on
            // first. With no visible rows the size falls back to 1, so any positive offset rounds
            // up.
            val roundUp = off > (state.layoutInfo.visibleItemsInfo.firstOrNull()?.size ?: 1) / 2
            if (roundUp) first + 1 else first
        }
    }
    // Commit once each time a scroll settles.
    LaunchedEffect(state, items.size) {
        snapshotFlow { state.isScrollInProgress }
            .distinctUntilChanged()
            .drop(1)                      // the state at start is no settle
            .filter { !it }               // scroll has settled
            .collect {
                val c = centreIndex
                // A first + 1 past the last row is dropped by the indices check. Comparing with
                // the latest committed selection keeps a settle on the current row from re-firing
                // onPick.
                if (c != latestSelected && c in items.indices) latestOnPick(c)
            }
    }
    // Keep the selected row centred when the selection or the options change.
    LaunchedEffect(selected, items.size) {
        // Negative selections are left alone. The jump is skipped while a scroll is in progress so
        // it does not fight the user's drag. It also skips when the centre already matches, which
        // avoids a redundant scroll.
        if (selected >= 0 && !state.isScrollInProgress && centreIndex != selected) state.scrollToItem(selected)
    }
    val bg = MaterialTheme.colorScheme.background
    Box(modifier.width(width).height(WHEEL_H).clipToBounds().testTag(tag)) {
        LazyColumn(
            state = state,
            flingBehavior = flingBehavior,
            contentPadding = PaddingValues(vertical = WHEEL_ROW / 2),
            modifier = Modifier.fillMaxSize(),
        ) {
            itemsIndexed(items) { index, item ->
                val text = label(item)
                // Centre styling tracks the live scroll position, so the highlight moves during a
                // drag before anything is committed.
                val isCentre = index == centreIndex
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(WHEEL_ROW)
                        .clickable(role = Role.Button) { scope.launch { state.animateScrollToItem(index) } }
                        .semantics {
                            // The "selected" announcement follows the committed selection, not the
                            // row currently under the centre.
                            contentDescription = if (index == selected) "$what $text, selected" else "$what $text"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = if (isCentre) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (isCentre) MaterialTheme.colorScheme.onBackground else Tz.colors.muted,
                        maxLines = 1,
                    )
                }
            }
        }
        // Top/bottom fade veils in the screen background.
        Box(
            Modifier.fillMaxWidth()
                .height(WHEEL_ROW / 2)
                .align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(bg.copy(alpha = 0.8f), bg.copy(alpha = 0.2f)))),
        )
        Box(
            Modifier.fillMaxWidth()
                .height(WHEEL_ROW / 2)
                .align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(bg.copy(alpha = 0.2f), bg.copy(alpha = 0.8f)))),
        )
    }
}
