package com.alnofen.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's colours beyond the Material3 scheme: gain and loss, quiet text,
 * hairlines, the selected fill and the bottom bar.
 *
 * Light and dark variants are defined side by side in Theme.kt.
 */
data class TzColors(
    /** Gain. */
    val up: Color,
    /** Loss. */
    val down: Color,
    /** Quiet, secondary content. */
    val muted: Color,
    /** Hairlines. */
    val hairline: Color,
    /** Selected fill; the same colour as the scheme's secondaryContainer. */
    val selected: Color,
    /** The bottom bar. */
    val navBar: Color,
)
