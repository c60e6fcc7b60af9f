/*
 * Renders the trading journal screen and the add-trade form in Jetpack Compose. JournalContent
 * switches on the JournalState it is given. In the Ready case it derives calendar cells and month
 * stats from the trades, then stacks a month header, a weekday calendar, two stat tiles and up to
 * ten trade rows in a LazyColumn, with an add button floating above. Month changes, sign-in and
 * adding go out through the JournalActions callbacks. AddTradeForm keeps no draft of its own: it
 * shows a NewTrade and hands each edit back as a modified copy through onChange.
 */
package com.alnofen.app.ui.m4

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnofen.app.data.DayCell
import com.alnofen.app.data.JournalTrade
import com.alnofen.app.data.formatUsd
import com.alnofen.app.data.monthCells
import com.alnofen.app.data.monthStats
import com.alnofen.app.ui.common.TzIcons
import androidx.compose.ui.platform.testTag
import com.alnofen.app.ui.home.Card
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint
import com.alnofen.app.ui.theme.tabular
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle as JavaTextStyle
import java.util.Locale

/** The journal surface: month header, calendar, stats, recent trades and the add button. */
@Composable
internal fun JournalContent(
    st: JournalState,
    month: YearMonth,
    today: LocalDate,
    actions: JournalActions,
    modifier: Modifier = Modifier,
) {
    // A Box rather than a Column, so the floating add button can be aligned to the bottom end on
    // top of the scrolling list.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Each state replaces the whole surface. Only Ready shows the add button, so the form
        // cannot be opened from here while signed out, loading or failed.
        when (st) {
            is JournalState.SignedOut -> Notice(
                "Sign in to open your journal",
                "Nemesis keeps your trades in your account, the same journal as on the website.",
                "Sign in", actions.onSignIn,
            )
            is JournalState.Loading -> Notice("Loading your journal\u2026", null, null, null)
            is JournalState.Failed -> Notice(st.message, null, null, null)
            is JournalState.Ready -> {
                // Cells and stats are recomputed from the full trade list on every recomposition
                // of the Ready branch, always for the month being shown.
                val cells = monthCells(month, st.trades)
                val ms = monthStats(month, st.trades)
                // The first ten entries in the list's own order. Nothing here sorts them, so
                // "recent" depends on how st.trades arrives.
                val recent = st.trades.take(10)
                // The 96dp bottom padding lets the last rows scroll clear of the 56dp button and
                // its 16dp margin (72dp), with some room to spare.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
                ) {
                    // canNext is true only while the shown month is before today's month. Viewing
                    // the current month therefore disables the forward arrow, and later months
                    // cannot be reached from the header.
                    item { MonthHeader(month, actions.onMonth, month < YearMonth.from(today)) }
                    item { Calendar(cells, today) }
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // A net of exactly zero takes the up colour, because the test is >= 0.
                            JStat(
                                "Net P&L", formatUsd(ms.net),
                                if (ms.net >= 0) Tz.colors.up else Tz.colors.down, Modifier.weight(1f),
                            )
                            // The count shown is ms.closed, not the number of trades in the list.
                            JStat("Trades", ms.closed.toString(), MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
                        }
                    }
                    item {
                        Text(
                            "Recent trades",
                            Modifier.padding(top = 24.dp, bottom = 8.dp).semantics { heading() },
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // All rows sit inside one lazy item, so the (at most ten) rows are composed
                    // together rather than one by one.
                    item { Column { recent.forEach { TradeRow(it) } } }
                    item {
                        // The item is always present but emits nothing unless the trade list is
                        // empty. The message then appears under the "Recent trades" heading.
                        if (st.trades.isEmpty()) {
                            Text("No trades yet.", color = Tz.colors.muted, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // FAB anchored over the scrolling list.
                FloatingActionButton(
                    onClick = actions.onAdd,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).size(56.dp).testTag("fab"),
                    shape = RoundedCornerShape(16.dp),
                    containerColor = mint,
                    contentColor = onMint,
                ) {
                    // The button's only accessible label comes from this icon description.
                    Icon(Icons.Filled.Add, contentDescription = "Add trade")
                }
            }
        }
    }
}

/** Month title between previous/next buttons; the title is a heading. */
@Composable
private fun MonthHeader(month: YearMonth, onMonth: (Long) -> Unit, canNext: Boolean) {
    // The month name is always in US English. The year is appended only when it differs from the
    // system clock's current year (YearMonth.now(), not today). A month in the current year shows
    // just its name; one from another year shows the name followed by the year.
    val name = month.month.getDisplayName(JavaTextStyle.FULL, Locale.US) +
        (if (month.year != YearMonth.now().year) " " + month.year else "")
    Row(
        Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Sends a delta of -1; the caller is expected to move the month by that amount and pass
        // the new one back in.
        IconButton(onClick = { onMonth(-1) },
            modifier = Modifier.size(48.dp).testTag("prev")) {
            Chevron(pointLeft = true)
        }
        Text(
            name, Modifier.weight(1f).testTag("month").semantics { heading() },
            style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
        )
        // Sends +1. Only this button is gated; the back arrow is always enabled.
        IconButton(onClick = { onMonth(1) }, enabled = canNext,
            modifier = Modifier.size(48.dp).testTag("next")) {
            Chevron(pointLeft = false)
        }
    }
}

/**
 * Draws the month as a grid of five columns under Monday-to-Friday letters. The cells list is read
 * in runs of five per row, so it must already be laid out in that order. A null entry is drawn as
 * an empty slot. Each day cell shows a tinted fill and a bottom rule coloured by its P&L, and
 * carries one spoken sentence.
 */
@Composable
private fun Calendar(cells: List<DayCell?>, today: LocalDate) {
    // These colours are read here, in composition, so the drawBehind lambda below can use them.
    // That lambda runs in draw scope, where theme reads are not available.
    val up = Tz.colors.up; val down = Tz.colors.down; val hair = Tz.colors.hairline; val sv = MaterialTheme.colorScheme.surfaceVariant
    val dow = listOf("M", "T", "W", "T", "F") // weekdays only
    Card(Modifier.padding(top = 4.dp), PaddingValues(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            dow.forEach { d ->
                // The weekday letters are decorative; semantics lives on the day cells.
                Text(
                    d,
                    Modifier.weight(1f).clearAndSetSemantics { },
                    color = Tz.colors.muted,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // chunked(5) splits the list into rows. For example, 23 cells give four full rows and a
        // last row of three, which the loop below pads back to five.
        cells.chunked(5).forEach { week ->
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Always five slots, so a short last week keeps its column widths.
                for (i in 0 until 5) {
                    // Past the end of a short week this is null, and the slot stays an empty box
                    // with no test tag and no semantics.
                    val cell = week.getOrNull(i)
                    // Day boxes are tagged "day:" plus the day of the month, which is unique
                    // within one month.
                    Box(
                        Modifier.weight(1f).height(36.dp)
                            .then(if (cell != null) Modifier.testTag("day:${cell.date.dayOfMonth}") else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (cell != null) {
                            // A 2dp same-hue bottom rule on top of the tinted fill.
                            val accent = when {
                                // A day with pnl == 0 gets the same hairline rule and transparent
                                // fill as a day with no trades. Only its spoken text tells them
                                // apart.
                                cell.pnl == null -> hair
                                cell.pnl > 0 -> up
                                cell.pnl < 0 -> down
                                else -> hair
                            }
                            // The fill is the same hue as the rule at 8% alpha, drawn over the
                            // surface-variant background.
                            val tint = when {
                                cell.pnl == null -> Color.Transparent
                                cell.pnl > 0 -> up.copy(alpha = 0.08f)
                                cell.pnl < 0 -> down.copy(alpha = 0.08f)
                                else -> Color.Transparent
                            }
                            // "trade" is singular only when cell.trades is exactly 1. A null pnl
                            // always gives ", no trades", whatever cell.trades holds. The U+2212
                            // minus from formatUsd is replaced with a hyphen for speech.
                            val tip = cell.date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.US)) +
                                (cell.pnl?.let { ", ${cell.trades} trade${if (cell.trades == 1) "" else "s"}, ${formatUsd(it).replace('\u2212', '-')}" }
                                    ?: ", no trades")
                            // Today gets a 1dp outline border, drawn on top of the fill and the
                            // rule.
                            val isToday = cell.date == today
                            Box(
                                Modifier.fillMaxSize()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(sv)
                                    .background(tint)
                                    .drawBehind {
                                        // Converts 2dp to pixels and pins the rect to the bottom
                                        // edge. The earlier clip rounds off its ends at the
                                        // corners.
                                        val h = 2.dp.toPx()
                                        drawRect(
                                            color = accent,
                                            topLeft = Offset(0f, size.height - h),
                                            size = Size(size.width, h),
                                        )
                                    }
                                    .then(
                                        if (isToday) Modifier.border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                                        else Modifier
                                    )
                                    // One node per cell: the sentence is read instead of the day number.
                                    .clearAndSetSemantics { contentDescription = tip },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The day number is muted on days with no P&L, whether that P&L is
                                // zero or null decides only the colour of the fill and rule above.
                                Text(
                                    cell.date.dayOfMonth.toString(),
                                    color = if (cell.pnl == null) Tz.colors.muted
                                    else MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.labelMedium.merge(tabular)
                                        .copy(fontWeight = FontWeight.SemiBold),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A stat tile: muted label above a single-line tabular value. */
@Composable
private fun JStat(label: String, value: String, color: Color, modifier: Modifier) {
    // clearAndSetSemantics drops both child texts and reads them as one phrase, "label, value",
    // with the minus sign replaced by a hyphen. The label also forms the "stat:" test tag.
    Column(
        modifier
            .testTag("stat:$label")
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clearAndSetSemantics { contentDescription = "$label, ${value.replace('\u2212', '-')}" },
        verticalArrangement = Arrangement.Top,
    ) {
        // The label uses the normal weight to contrast with the semibold value below it.
        Text(
            label, color = Tz.colors.muted,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Normal),
        )
        // Limited to one line with an ellipsis, so a long amount is cut off instead of wrapping
        // and growing the half-width tile.
        Text(
            value, color = color,
            style = MaterialTheme.typography.headlineSmall.merge(tabular).copy(fontWeight = FontWeight.SemiBold),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

/**
 * Shows one trade as a 72dp row: a tinted avatar, then instrument and detail lines, then the P&L
 * on the right. The row is also a single accessibility node whose sentence repeats those parts in
 * order.
 */
@Composable
private fun TradeRow(t: JournalTrade) {
    // A null P&L marks an open trade and is muted. Zero counts as up, matching the Net P&L tile.
    val c = when { t.pnl == null -> Tz.colors.muted; t.pnl >= 0 -> Tz.colors.up; else -> Tz.colors.down }
    // Any direction other than exactly "short" is shown as Long, including unknown values and
    // different casing.
    val dir = if (t.direction == "short") "Short" else "Long"
    // Whole sizes drop the decimal part: 2.0 becomes "2" and 2.5 stays "2.5". A null size is left
    // out of both the spoken and the visible text.
    val sz = t.positionSize?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
    // "Open" stands in for the amount whenever pnl is null.
    val pnlStr = t.pnl?.let { formatUsd(it) } ?: "Open"
    Row(
        Modifier.fillMaxWidth().height(72.dp)
            // One node per row: one utterance reads the whole trade.
            .clearAndSetSemantics {
                // Reads as instrument, direction and optional size, then the raw date string, then
                // the P&L, with the U+2212 minus turned into a hyphen.
                contentDescription =
                    "${t.instrument}, $dir${if (sz != null) " $sz" else ""}, ${t.date}, ${pnlStr.replace('\u2212', '-')}"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Avatar: 48dp circle tinted with the P&L colour, showing the instrument's first letters.
        Box(
            Modifier.testTag("av:${t.id}").size(48.dp).clip(CircleShape).background(c.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // Shows at most the first four characters: "EURUSD" becomes "EURU". An empty or blank
            // result shows "?".
            Text(
                t.instrument.take(4).ifBlank { "?" }, color = c,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
            )
        }
        // The middle column takes the width left over after the avatar and the P&L text.
        Column(Modifier.weight(1f).testTag("tx:${t.id}"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A blank instrument is shown as "Trade". The spoken description above still uses the
            // raw value.
            Text(t.instrument.ifBlank { "Trade" }, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
            // The size segment and its separator appear only when a size exists. The date goes
            // through shortDate.
            Text(
                "$dir${if (sz != null) " \u00b7 $sz" else ""} \u00b7 ${shortDate(t.date)}",
                color = Tz.colors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
            )
        }
        // The P&L text shares its colour with the avatar tint.
        Text(pnlStr, Modifier.testTag("pnl:${t.id}"), color = c, style = MaterialTheme.typography.titleSmall.merge(tabular), maxLines = 1)
    }
}

/**
 * Parses an ISO yyyy-MM-dd string and formats it as day number plus short English month name. Any
 * failure, including a malformed date, returns the input unchanged, so the row still shows
 * something.
 */
private fun shortDate(d: String): String = try {
    LocalDate.parse(d).format(DateTimeFormatter.ofPattern("d MMM", Locale.US))
} catch (_: Throwable) { d }

/** The add-trade form. */
@Composable
internal fun AddTradeForm(
    t: NewTrade,
    busy: Boolean,
    error: String?,
    onChange: (NewTrade) -> Unit,
    onSave: () -> Unit,
    onFullForm: () -> Unit,
) {
    // Every field is a controlled input. The value shown is always t's, so a typed change appears
    // only after the caller stores the new copy and recomposes.
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Marked as a heading so screen readers can jump to the form.
        Text("Add a trade", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each edit is cut to 12 characters before being passed on, so pasting longer text is
            // silently truncated.
            OutlinedTextField(
                t.instrument, { onChange(t.copy(instrument = it.take(12))) },
                Modifier.weight(1f), label = { Text("Instrument") }, singleLine = true,
            )
            // Capped at 10 characters, the length of a yyyy-MM-dd date. The number keyboard only
            // hints at input; nothing here checks the format.
            OutlinedTextField(
                t.date, { onChange(t.copy(date = it.take(10))) },
                Modifier.weight(1f), label = { Text("Date") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        // Direction segment, 48dp tall so each choice is a touch target.
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Pairs of stored value and label. A segment is selected by string equality with
            // t.direction, so a value outside the two leaves neither selected.
            listOf("long" to "Long", "short" to "Short").forEachIndexed { i, (v, l) ->
                SegmentedButton(
                    t.direction == v, { onChange(t.copy(direction = v)) },
                    shape = SegmentedButtonDefaults.itemShape(i, 2),
                    modifier = Modifier.height(48.dp),
                ) { Text(l) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Entry and exit are kept as text up to 16 characters. The decimal keyboard does not
            // stop non-numeric characters from being typed or pasted.
            OutlinedTextField(
                t.entry, { onChange(t.copy(entry = it.take(16))) },
                Modifier.weight(1f), label = { Text("Entry") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                t.exit, { onChange(t.copy(exit = it.take(16))) },
                Modifier.weight(1f), label = { Text("Exit") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Size and fees are capped at 10 characters and, like the prices, are not parsed here.
            OutlinedTextField(
                t.size, { onChange(t.copy(size = it.take(10))) },
                Modifier.weight(1f), label = { Text("Size") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                t.fees, { onChange(t.copy(fees = it.take(10))) },
                Modifier.weight(1f), label = { Text("Fees") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }

        // Shown for information only; the P&L is not computed anywhere in this form.
        Text(
            "P&L = (exit \u2212 entry) \u00d7 size \u2212 fees, the same formula as the website journal.",
            color = Tz.colors.muted, style = MaterialTheme.typography.bodySmall,
        )
        // Shown only when error is non-null. The polite live region lets screen readers announce a
        // new message without interrupting speech.
        error?.let {
            Text(it,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = Tz.colors.down, style = MaterialTheme.typography.bodySmall)
        }
        // Disabled while busy so a second tap cannot start another save, and the label switches to
        // "Saving…" for that time.
        Button(
            onClick = onSave, Modifier.fillMaxWidth().height(48.dp), enabled = !busy,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint),
        ) { Text(if (busy) "Saving\u2026" else "Save trade") }
        // Leaves the quick form to the caller's fuller editor and passes no values with it.
        TextButton(onFullForm, Modifier.fillMaxWidth().height(48.dp)) { Text("Open full form") }
        // Although zero-height, this still adds one more 12dp spacedBy gap below the last button.
        Spacer(Modifier.height(0.dp))
    }
}

/** The month header's arrow: back or forward. */
@Composable
private fun Chevron(pointLeft: Boolean) {
    // The icon carries the accessible label, since the enclosing IconButton sets none.
    Icon(if (pointLeft) TzIcons.back else TzIcons.forward, contentDescription = if (pointLeft) "Previous month" else "Next month")
}
