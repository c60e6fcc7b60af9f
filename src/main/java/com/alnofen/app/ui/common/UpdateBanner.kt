/*
 * Renders the in-app update prompt in one of two forms, chosen by UpdateUiState.kind: a
 * dismissible banner for BANNER and a full-screen gate for BLOCKING. Each form returns before any
 * layout when its kind doesn't match or no release is present. Both forms share statusLine,
 * UpdatePill and Progress, so the download state in dl sets the status text, its colour, the
 * button label, whether the button is enabled and the progress bar the same way in each. The
 * composables keep no state of their own. Taps leave only through the onUpdate and onClose
 * callbacks, and the caller must supply a new state for anything on screen to change.
 */
package com.alnofen.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnofen.app.data.Dl
import com.alnofen.app.data.UpdateKind
import com.alnofen.app.data.UpdateUiState
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint
import com.alnofen.app.ui.theme.tabular

/** Short, human status line shown under the title (progress / error / permission hint / first release note). */
private fun UpdateUiState.statusLine(): String = when (val d = dl) {
    is Dl.Running -> if (d.total > 0) "Downloading… ${(d.fraction * 100).toInt()}%" else "Downloading…"
    is Dl.Failed -> d.message
    else -> if (needsPermission) "Allow \"Install unknown apps\" for AlnoFen, then come back."
    else release?.notes?.firstOrNull().orEmpty()
}

/**
 * The button is disabled while dl is Dl.Running, so onUpdate cannot fire again until that download
 * ends. After a Dl.Failed the label reads Retry, but it still calls the same onUpdate.
 */
@Composable
private fun UpdatePill(s: UpdateUiState, onUpdate: () -> Unit, modifier: Modifier = Modifier) {
    val busy = s.dl is Dl.Running
    Button(
        onClick = onUpdate,
        enabled = !busy,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = mint,
            contentColor = onMint,
            disabledContainerColor = mint.copy(alpha = 0.5f),
            disabledContentColor = onMint,
        ),
        modifier = modifier.height(40.dp).testTag("update-pill"),
        content = {
            Text(
                if (s.dl is Dl.Failed) "Retry" else "Update",
                style = MaterialTheme.typography.labelLarge,
            )
        },
    )
}

/**
 * Draws nothing unless a download is running. When total is known, the bar is determinate: a
 * fraction of 0.42 fills 42% of the 4dp track. When total is 0 or less, it shows the indeterminate
 * animation, which matches statusLine dropping the percentage in that case.
 */
@Composable
private fun Progress(s: UpdateUiState, modifier: Modifier = Modifier) {
    val d = s.dl as? Dl.Running ?: return
    val track = Tz.colors.hairline
    if (d.total > 0) {
        LinearProgressIndicator(progress = { d.fraction }, modifier = modifier.fillMaxWidth().height(4.dp), color = mint, trackColor = track)
    } else {
        LinearProgressIndicator(modifier = modifier.fillMaxWidth().height(4.dp), color = mint, trackColor = track)
    }
}

/** Optional, dismissible top banner — a single raised hairline surface. */
@Composable
fun UpdateBanner(s: UpdateUiState, onUpdate: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Both guards return before the Surface is built, so a hidden banner takes up no space, not
    // even its padding.
    if (s.kind != UpdateKind.BANNER) return
    val r = s.release ?: return
    Surface(
        modifier = modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .border(1.dp, Tz.colors.hairline, RoundedCornerShape(12.dp))
            .testTag("update-banner"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
    ) {
        Column {
            // IntrinsicSize.Min sizes the row to its tallest child, which lets the accent strip's
            // fillMaxHeight follow the text column as the status grows to two lines. heightIn
            // keeps the row at least 64dp tall.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min).heightIn(min = 64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Mint accent strip along the leading edge
                Box(Modifier.width(4.dp).fillMaxHeight().background(mint))
                // weight(1f) gives the text column only the width left after the pill and close
                // button are measured. A long title or status therefore ellipsizes instead of
                // pushing the buttons out of view.
                Column(
                    modifier = Modifier.weight(1f).padding(start = 12.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        "Update available · v${r.versionName}",
                        style = MaterialTheme.typography.titleSmall.merge(tabular),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.testTag("update-title"),
                    )
                    // The status is empty when nothing is downloading, nothing failed, no
                    // permission is needed and there are no release notes. In that case the second
                    // Text is skipped, so no blank gap remains.
                    val line = s.statusLine()
                    if (line.isNotEmpty()) {
                        Text(
                            line,
                            style = MaterialTheme.typography.bodySmall.merge(tabular),
                            color = if (s.dl is Dl.Failed) Tz.colors.down else Tz.colors.muted,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
                UpdatePill(s, onUpdate)
                // onClose only reports the tap. The banner stays visible until the caller supplies
                // a state whose kind is no longer BANNER.
                IconButton(onClick = onClose, modifier = Modifier.padding(end = 2.dp).testTag("update-close")) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss update", tint = MaterialTheme.colorScheme.onBackground)
                }
            }
            // Placed outside the Row so the bar spans the full banner width under the buttons. It
            // adds no height when nothing is downloading.
            Progress(s)
        }
    }
}

/** Force-update screen for BLOCKING — renders nothing until needed and nothing underneath (full-screen gate). */
@Composable
fun UpdateRequired(s: UpdateUiState, onUpdate: () -> Unit) {
    // Uses the same two guards as the banner. When they pass, fillMaxSize with an opaque
    // background fills the whole area it is given.
    if (s.kind != UpdateKind.BLOCKING) return
    val r = s.release ?: return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(24.dp)
            .testTag("update-required"),
        contentAlignment = Alignment.Center,
    ) {
        // The 420dp cap keeps text and the full-width pill from stretching across wide screens,
        // while the Box centres the column.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.width(48.dp).height(4.dp).background(mint, RoundedCornerShape(2.dp)))
            Text("Please update to keep using AlnoFen", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
            Text("Version ${r.versionName} is required.", style = MaterialTheme.typography.bodyMedium.merge(tabular), color = Tz.colors.muted, textAlign = TextAlign.Center)
            // Uses the same statusLine as the banner, so download progress, the error message and
            // the install-permission hint read the same on both screens.
            val line = s.statusLine()
            if (line.isNotEmpty()) {
                Text(line, style = MaterialTheme.typography.bodyMedium.merge(tabular), color = if (s.dl is Dl.Failed) Tz.colors.down else Tz.colors.muted, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(4.dp))
            // This screen has no dismiss control, so the pill is its only action. It stretches to
            // the column width here, unlike its compact size in the banner.
            UpdatePill(s, onUpdate, Modifier.fillMaxWidth())
            // Appears under the pill only while a download is running, following the same
            // determinate and indeterminate rule as in the banner.
            Progress(s)
        }
    }
}
