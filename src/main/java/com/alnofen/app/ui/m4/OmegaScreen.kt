/*
 * Renders the options-levels screen from a state object and an action bundle, holding no state of
 * its own; the caller passes the clock as nowMs so the age banner can be recomputed. OmegaContent
 * picks one view out of the state, Ready's view or Failed's last good view, and then shows either
 * a single Notice or the full stack of stats, regime, expected move, level ladder, chart link and
 * disclaimer. Market chips and the age chip sit above every branch. The shared helpers StatCard,
 * Notice and levelColor are reused across those sections, and each row collapses its children into
 * one spoken description with the Unicode minus turned into a hyphen.
 */
package com.alnofen.app.ui.m4

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import androidx.compose.material3.TextButton
import com.alnofen.app.data.gexAgo
import com.alnofen.app.data.gexSummary
import com.alnofen.app.data.GexLevel
import com.alnofen.app.data.GexMarket
import com.alnofen.app.data.GexView
import com.alnofen.app.data.LevelKind
import com.alnofen.app.data.formatGex
import com.alnofen.app.data.formatPrice
import com.alnofen.app.data.formatPts
import androidx.compose.ui.platform.testTag
import com.alnofen.app.ui.home.Card
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint
import com.alnofen.app.ui.theme.tabular

/** Top bar with a back button, a heading title and a bell button. */
@Composable
fun BackTopBar(title: String, onBack: () -> Unit, onBell: () -> Unit) {
    // The two 48dp icon buttons keep fixed touch targets, and the title's weight(1f) takes
    // whatever width is left between them, so long titles are squeezed rather than pushing the
    // bell off screen.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(64.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
        }
        Text(
            title,
            Modifier.weight(1f).padding(start = 8.dp).semantics(mergeDescendants = false) { heading() },
            style = MaterialTheme.typography.titleLarge
        )
        IconButton(onClick = onBell, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Outlined.Notifications, "Set alert")
        }
    }
}

/** Tint for each level kind on the ladder; spot follows the theme's on-surface colour. */
@Composable
private fun levelColor(k: LevelKind): Color = when (k) {
    // Fixed tints are used for walls and zero gamma, and both implied-volatility bounds share one
    // colour, so the ladder shows them as a pair.
    LevelKind.CALL_WALL -> Color(0xFFEF4444)
    LevelKind.PUT_WALL -> Color(0xFF22C55E)
    LevelKind.ZERO_GAMMA -> Color(0xFFF59E0B)
    LevelKind.IV_HI, LevelKind.IV_LO -> Color(0xFF8B7CF6)
    // Spot alone reads the theme, so its dashed line stays visible on both light and dark
    // backgrounds.
    LevelKind.SPOT -> MaterialTheme.colorScheme.onSurface
}

/* ---------- pure content ---------- */

@Composable
fun OmegaContent(st: OmegaUiState, nowMs: Long, actions: OmegaActions, modifier: Modifier = Modifier) {
    // Failed keeps its last good view, so a failed refresh can still show stale content; Loading
    // and SignedOut give null here.
    val view = when (val g = st.gex) {
        is GexState.Ready -> g.view
        is GexState.Failed -> g.last
        else -> null
    }
    val ready = st.gex as? GexState.Ready
    // True only when the state is Ready and flagged as sample; every other state gives false.
    val sample = ready?.sample == true
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp)
    ) {
        // The chips come before the branch below, so the user can switch market even while signed
        // out, loading or failed.
        item { MarketChips(st.market, actions.onMarket) }
        item {
            AgeChip(bannerText(st.gex, nowMs))
            // In Ready the view is already set, so in practice this label appears only for sample
            // data.
            if (st.gex is GexState.Ready && (view == null || sample)) {
                Text(
                    "EXAMPLE DATA · LIVE DURING MARKET HOURS",
                    style = MaterialTheme.typography.labelSmall,
                    color = Tz.colors.muted,
                    modifier = Modifier.padding(vertical = 4.dp).semantics(mergeDescendants = false) { },
                )
            }
        }
        when {
            // The order of the checks matters: SignedOut wins first, then a failure with no saved
            // view gets a retry notice, and any other null view (Loading) gets a waiting notice
            // without a button.
            st.gex is GexState.SignedOut -> item {
                Notice(
                    "Options unlock with your account", null,
                    "Sign in (free)", actions.onSignIn
                )
            }
            view == null && st.gex is GexState.Failed -> item {
                Notice(
                    gexErrorMessage(st.gex.message), null,
                    "Retry", actions.onRetry
                )
            }
            view == null -> item { Notice("Finding today's real gamma levels", "One moment…", null, null) }
            else -> {
                // A failure with a saved view shows the error line in red above the old content
                // instead of replacing it.
                if (st.gex is GexState.Failed) item {
                    Text(
                        gexErrorMessage(st.gex.message),
                        Modifier.fillMaxWidth().padding(vertical = 8.dp), color = Tz.colors.down
                    )
                }
                // The sections appear in this fixed order, each as its own lazy item.
                item { Stats(view) }
                item { Section("Regime right now") }
                item { RegimeBlock(view) }
                item { Section("Expected move · 1 standard deviation") }
                item { EMoveBlock(view) }
                item { Section("GEX levels") }
                item { Ladder(view) }
                item { Footnote(actions, st) }
                item {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        HONESTY, style = MaterialTheme.typography.labelSmall,
                        color = Tz.colors.muted, modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        }
    }
}

/**
 * One chip is drawn per market. The outer 48dp box carries the click, tab role and selected state,
 * and the inner 32dp box is only the visible pill, so the touch target is larger than what is
 * drawn.
 */
@Composable
private fun MarketChips(cur: GexMarket, onMarket: (GexMarket) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The chips follow the declaration order of GexMarket's entries.
        for (m in GexMarket.entries) {
            val sel = m == cur
            Box(
                Modifier.testTag("chip:" + m.fut).height(48.dp)
                    .clickable(role = Role.Tab) { onMarket(m) }
                    .semantics {
                        selected = sel
                        // This description replaces the bare code as the spoken name, while the
                        // selected flag tells accessibility services which tab is current.
                        contentDescription = "${m.fut} gamma levels"
                    }
                    .padding(end = 8.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Box(
                    Modifier.testTag("chipv:" + m.fut).height(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (sel) Tz.colors.selected else Color.Transparent)
                        .border(1.dp, if (sel) Tz.colors.selected else Tz.colors.hairline, RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        m.fut, style = MaterialTheme.typography.labelLarge,
                        color = if (sel) MaterialTheme.colorScheme.onSecondaryContainer else Tz.colors.muted
                    )
                }
            }
        }
    }
}

/**
 * The dot turns green only when the text equals "GEX live" exactly; any other banner, including
 * one ending in " · stale", gives a muted dot.
 */
@Composable
private fun AgeChip(text: String) {
    Row(
        Modifier.testTag("age").height(32.dp).clip(RoundedCornerShape(8.dp)).background(Tz.colors.selected)
            .padding(horizontal = 12.dp)
            .semantics(mergeDescendants = true) { }, // the dot and the label form one node
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier.size(8.dp).clip(CircleShape)
                .background(if (text == "GEX live") Tz.colors.up else Tz.colors.muted)
        )
        Text(
            text, style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSecondaryContainer, maxLines = 1
        )
    }
}

/**
 * Marking the text as a heading lets screen-reader users jump between sections.
 */
@Composable
private fun Section(t: String) = Text(
    t, style = MaterialTheme.typography.titleMedium,
    modifier = Modifier.padding(top = 24.dp, bottom = 8.dp).semantics(mergeDescendants = false) { heading() },
)

/**
 * Three equal-width cards share the row. When positive is null the colour stays neutral and the
 * regime reads "—", and a missing net GEX or spot-vs-flip value also shows "—".
 */
@Composable
private fun Stats(v: GexView) {
    val net = v.netGex
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val col = when (v.positive) {
            true -> Tz.colors.up
            false -> Tz.colors.down
            null -> MaterialTheme.colorScheme.onSurface
        }
        StatCard("Net GEX", net?.let { formatGex(it) } ?: "—", col, Modifier.weight(1f))
        StatCard(
            "Regime", when (v.positive) {
                true -> "Calmer"; false -> "Bigger moves"; null -> "—"
            },
            MaterialTheme.colorScheme.onSurface, Modifier.weight(1f)
        )
        StatCard(
            "Spot vs flip", v.spotVsFlip?.let { formatPts(it, 2) } ?: "—",
            MaterialTheme.colorScheme.onSurface, Modifier.weight(1f)
        )
    }
}

/**
 * clearAndSetSemantics drops the two Text nodes' own semantics and exposes one description such as
 * "Net GEX, -1.2" (the value here is illustrative), with every U+2212 minus in the value replaced
 * by an ASCII hyphen. Long values are ellipsized on one line.
 */
@Composable
private fun StatCard(label: String, value: String, color: Color, modifier: Modifier) {
    Column(
        modifier
            .testTag("stat:" + label)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clearAndSetSemantics { contentDescription = label + ", " + value.replace('\u2212', '-') }
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = Tz.colors.muted, maxLines = 1)
        Text(
            value, style = MaterialTheme.typography.titleMedium.merge(tabular).copy(fontWeight = FontWeight.SemiBold),
            color = color, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun Ladder(v: GexView) {
    // minOf and maxOf throw on an empty list, so this needs at least one level.
    val lo = v.levels.minOf { it.price }
    val hi = v.levels.maxOf { it.price }
    Card(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        for (l in v.levels) {
            // The bar length is linear in price across the range. For example, with lo 100 and hi
            // 200 a level at 150 gives 0.5. When every level shares one price, hi equals lo and
            // each bar is drawn full, which avoids dividing by zero.
            val frac = if (hi > lo) ((l.price - lo) / (hi - lo)).toFloat() else 1f
            LadderRow(l, frac, v)
        }
    }
}

/**
 * Draws one ladder row: a label, a bar or dashed line, and a right-aligned price. The whole row is
 * collapsed into a single spoken description.
 */
@Composable
private fun LadderRow(l: GexLevel, frac: Float, v: GexView) {
    val isSpot = l.kind == LevelKind.SPOT
    val barColor = levelColor(l.kind)
    val track = MaterialTheme.colorScheme.surfaceVariant
    val spot = v.spot
    // The if/else takes everything after the last +, so the spot row speaks only its label and
    // price, while other rows add their signed distance from spot (positive when the level is
    // above spot).
    val spoken = l.kind.label + ", " + formatPrice(l.price, v.market.decimals) + if (isSpot) "" else
        ", ${formatPts(l.price - spot).replace('\u2212', '-')} points from spot"
    Row(
        Modifier.testTag("lvl:" + l.kind).fillMaxWidth().height(48.dp)
            .clearAndSetSemantics { contentDescription = spoken },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            l.kind.label.replace(" (68%)", ""),
            Modifier.width(96.dp).testTag("lvl:" + l.kind + ":label"), maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium
                .copy(fontWeight = if (isSpot) FontWeight.SemiBold else FontWeight.Normal),
            color = if (isSpot) MaterialTheme.colorScheme.onSurface else Tz.colors.muted
        )
        Box(Modifier.weight(1f).height(16.dp).testTag("lvl:" + l.kind + ":bar"), contentAlignment = Alignment.CenterStart) {
            if (isSpot) {
                // Spot is a dashed line through the middle of the 2dp canvas, with its stroke as
                // thick as the canvas, using 6dp dashes and 4dp gaps.
                Canvas(Modifier.fillMaxWidth().height(2.dp)) {
                    drawLine(
                        barColor, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                        size.height,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
                    )
                }
            } else {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(track))
                // The fraction is clamped to at least 0.06, so the lowest level (frac 0) still
                // shows a 6% sliver over the full-width track.
                Box(
                    Modifier.fillMaxWidth(frac.coerceIn(0.06f, 1f)).fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp)).background(barColor.copy(alpha = 0.55f))
                )
            }
        }
        Text(
            formatPrice(l.price, v.market.decimals),
            Modifier.width(88.dp).testTag("lvl:" + l.kind + ":value"),
            style = MaterialTheme.typography.bodyMedium.merge(tabular)
                .copy(fontWeight = if (isSpot) FontWeight.SemiBold else FontWeight.Medium),
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}

/**
 * Without a level the card reads "None in range". Otherwise it shows the short label and the
 * level's signed distance from spot, formatted by formatPts with 2 as its second argument.
 */
@Composable
private fun Nearest(label: String, l: GexLevel?, v: GexView, modifier: Modifier) {
    StatCard(
        label, l?.let { it.kind.label.replace(" (68%)", "") + " " + formatPts(it.price - v.spot, 2) }
            ?: "None in range", MaterialTheme.colorScheme.onSurface, modifier
    )
}

/* ---------- small composables ---------- */

@Composable
fun Notice(title: String, body: String?, button: String?, onClick: (() -> Unit)?) {
    // The body is optional, and the button is drawn only when both its text and its handler are
    // given, as in the waiting notice where both are null.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The title is a polite live region, so changes to it are announced.
        Text(
            title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
        if (body != null) Text(
            body, style = MaterialTheme.typography.bodyMedium, color = Tz.colors.muted,
            textAlign = TextAlign.Center
        )
        if (button != null && onClick != null) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onClick, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint)
            ) { Text(button) }
        }
    }
}

/** True when the current theme is a light one. */
@Composable
fun isLight(): Boolean = MaterialTheme.colorScheme.background.luminance() > 0.5f

/** The line under the market chips: the data's age and whether it is stale. */
private fun bannerText(g: GexState, nowMs: Long): String = when (g) {
    is GexState.Ready -> gexAgo(g.view.dataTs, nowMs) + if (g.view.stale) " · stale" else ""
    is GexState.Failed -> g.last?.let { gexAgo(it.dataTs, nowMs) + " · stale" } ?: "GEX unavailable"
    // Loading and SignedOut carry no timestamp, so they get a fixed line.
    GexState.Loading -> "GEX loading"
    GexState.SignedOut -> "GEX for members"
}

/** A failure's text for the screen; the view model's message, or a plain line without one. */
private fun gexErrorMessage(message: String): String = message.ifBlank { "Levels could not load." }

/** The regime in words, then the nearest wall above and below spot. */
@Composable
private fun RegimeBlock(v: GexView) {
    // The summary text comes from gexSummary. The nearest wall above spot ("Overhead") and below
    // spot ("Cushion") share the row equally.
    Card {
        Text(gexSummary(v), style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Nearest("Overhead", v.above, v, Modifier.weight(1f))
            Nearest("Cushion", v.below, v, Modifier.weight(1f))
        }
    }
}

/** The implied one-standard-deviation band around spot, from the expected high and low. */
@Composable
private fun EMoveBlock(v: GexView) {
    // Only the first IV_HI and the first IV_LO levels are used.
    val hi = v.levels.firstOrNull { it.kind == LevelKind.IV_HI }
    val lo = v.levels.firstOrNull { it.kind == LevelKind.IV_LO }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatCard("Expected high", hi?.let { formatPrice(it.price, v.market.decimals) } ?: "—", Tz.colors.up, Modifier.weight(1f))
        StatCard("Expected low", lo?.let { formatPrice(it.price, v.market.decimals) } ?: "—", Tz.colors.down, Modifier.weight(1f))
        // The band is the high minus the low, formatted with the market's decimals; for example,
        // 5100 and 5000 give 100. If either bound is missing, the band shows "—".
        StatCard("Band", if (hi != null && lo != null) formatPrice(hi.price - lo.price, v.market.decimals) else "—",
            MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
    }
}

/** Opens the shown market on the chart. */
@Composable
private fun Footnote(actions: OmegaActions, st: OmegaUiState) {
    // onChart takes no argument, and the label names the market from st.market, so the handler is
    // expected to open that same market.
    TextButton(onClick = actions.onChart, modifier = Modifier.padding(top = 8.dp).height(48.dp)) {
        Text("Open ${st.market.fut} on the chart")
    }
}

/** What the levels are and are not. */
private const val HONESTY =
    "Levels are estimated from public options data and refresh through the session. They describe dealer positioning, not a forecast; they are not advice."
