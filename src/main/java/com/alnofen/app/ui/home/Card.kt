/*
 * Wraps the caller's content in a full-width column inside a surface from the theme, with a border
 * drawn along the surface's own corners.
 */
package com.alnofen.app.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnofen.app.ui.theme.Tz

/** The app's plain card: a rounded surface with a hairline border around a column. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both the border and the Surface, so the outline follows the rounded corners
    // exactly.
    val shape = RoundedCornerShape(16.dp)
    // fillMaxWidth comes after the caller's modifier, so a Row weight (as on Home's product cards)
    // still sets the width and the card fills that slot.
    Surface(modifier.fillMaxWidth().border(1.dp, Tz.colors.hairline, shape), shape = shape, color = MaterialTheme.colorScheme.surface) {
        // The padding sits inside the border, so content never touches the outline.
        Column(Modifier.padding(contentPadding), content = content)
    }
}
