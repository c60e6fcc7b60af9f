/*
 * Draws an outlined, fully rounded pill button with a tap target taller than its visible outline.
 * The outer 48 dp box takes clicks and semantics but draws no indication of its own. The inner 40
 * dp outlined box draws the ripple from the same interaction source, so a press anywhere in the
 * outer area ripples inside the outline.
 */
package com.alnofen.app.ui.common

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Slim, outlined pill. The clickable area sits on the 48 dp touch floor while the
 * visible outline is 40 dp tall; [enabled] dims text and outline.
 */
@Composable
fun SlimPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    desc: String? = null,
) {
    // Shared by the outer clickable and the inner indication so both see the same presses;
    // remembered so it survives recomposition.
    val src = remember { MutableInteractionSource() }
    // A 50 percent corner radius gives round ends at any width.
    val shape = RoundedCornerShape(50)
    // When disabled, alpha drops to 0.38, the same value the outline uses below.
    val fg = MaterialTheme.colorScheme.onBackground.copy(alpha = if (enabled) 1f else 0.38f)
    Box(
        modifier = modifier
            .height(48.dp)
            .clickable(
                interactionSource = src,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { desc?.let { contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        // Clipping before the border and ripple keeps both inside the pill shape.
        Box(
            modifier = Modifier
                .height(40.dp)
                .clip(shape)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (enabled) 1f else 0.38f), shape)
                .indication(src, ripple(bounded = false))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only the font size is set to 14 sp; the other label style values come from the
            // theme.
            Text(text, color = fg, style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp))
        }
    }
}
