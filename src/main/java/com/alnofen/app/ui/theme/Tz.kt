package com.alnofen.app.ui.theme

import androidx.compose.runtime.Composable

/** Read the app palette: `Tz.colors.up`. */
object Tz {
    /**
     * Readable only during composition; returns the nearest provided palette, or the dark one.
     */
    val colors: TzColors
        @Composable get() = LocalTz.current
}
