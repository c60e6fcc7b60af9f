/*
 * Shows a vertical column of short-lived notes from a TopNotes holder, with one card for each
 * entry in its items. The host passes each card a close callback that calls dismiss with that
 * note's id. A card fires that callback in three ways: after TopNotes.SHOW_MS elapses, when it is
 * swiped away in either direction, or when its close button is tapped. What stays on screen is
 * whatever the holder's items still contain.
 */
package com.alnofen.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnofen.app.ui.theme.Tz
import kotlinx.coroutines.delay

/** Renders the stack of notes. */
@Composable
fun TopNotesHost(
    notes: TopNotes,
    modifier: Modifier = Modifier
) {
    // Cards fill the width with 8dp gaps between them, and the column itself adds 12dp padding at
    // the sides and 8dp at the top and bottom.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        notes.items.forEach { n ->
            key(n.id) {
                NoteCard(n = n, onClose = { notes.dismiss(n.id) })
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoteCard(
    n: Note,
    onClose: () -> Unit
) {
    // Auto-dismiss + dismiss on any swipe
    LaunchedEffect(n.id) {
        // The effect is keyed on the id alone, so recomposing for other reasons does not reset the
        // countdown, and a card that leaves composition cancels the delay before onClose runs.
        delay(TopNotes.SHOW_MS)
        onClose()
    }

    val state = rememberSwipeToDismissBoxState()
    // Any value other than Settled counts as a dismissal, so a swipe either way closes the note,
    // and the effect reruns whenever currentValue changes.
    LaunchedEffect(state.currentValue) {
        if (state.currentValue != SwipeToDismissBoxValue.Settled) onClose()
    }

    // The strip colour follows the note kind, and INFO takes the theme's primary colour rather
    // than a Tz colour.
    val accent = when (n.kind) {
        NoteKind.SUCCESS -> Tz.colors.up
        NoteKind.ERROR -> Tz.colors.down
        NoteKind.INFO -> MaterialTheme.colorScheme.primary
    }
    val shape = RoundedCornerShape(12.dp)

    SwipeToDismissBox(
        state = state,
        backgroundContent = { /* no separate background */ }
    ) {
        Surface(
            shadowElevation = 6.dp,
            shape = shape,
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Tz.colors.hairline, RoundedCornerShape(12.dp))
        ) {
            // IntrinsicSize.Min sizes the row to its tallest child, which lets the 4dp strip's
            // fillMaxHeight match the text, with at least 48dp.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left coloured strip, the full height of the card
                Box(
                    Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                        .background(accent)
                )
                // Weight 1f gives the text the space left between the strip and the button, and
                // anything past three lines ends in an ellipsis.
                Text(
                    text = n.text,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp, top = 12.dp, bottom = 12.dp)
                )
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.padding(end = 2.dp)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
            }
        }
    }
}
