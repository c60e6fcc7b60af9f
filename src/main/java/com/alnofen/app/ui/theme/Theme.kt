/*
 * Picks one of two matched palettes, light or dark, and applies it with a shared type scale.
 * AlnoFenTheme provides the chosen TzColors through LocalTz, which Tz.colors reads, and wraps
 * content in MaterialTheme with the matching colour scheme and TzTypography. Many scheme entries
 * repeat TzColors values as separate literals rather than references, so changing one colour means
 * updating its twin by hand.
 */
package com.alnofen.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Brand mint: the dark palette's gain colour and the dark scheme's primary. */
val mint = Color(0xFF03C988)

/** Content drawn on a mint fill (the dark scheme's onPrimary). */
val onMint = Color(0xFF04251A)

/**
 * Dark palette: up reuses mint, which is also DarkScheme.primary; down matches DarkScheme.error,
 * muted matches onSurfaceVariant, hairline matches outlineVariant, selected matches
 * secondaryContainer, and navBar matches surface and surfaceContainer.
 */
private val DarkTz = TzColors(
    up = mint,
    down = Color(0xFFFF4D5E),
    muted = Color(0xFF8E8E93),
    hairline = Color(0xFF26262A),
    selected = Color(0xFF2A2A2E),
    navBar = Color(0xFF141416),
)

/**
 * Light palette: up matches LightScheme.primary, down its error, muted its onSurfaceVariant,
 * hairline its outlineVariant, selected its secondaryContainer, and navBar (white) its surface and
 * surfaceContainer.
 */
private val LightTz = TzColors(
    up = Color(0xFF00805A),
    down = Color(0xFFD12A3B),
    muted = Color(0xFF6E6E73),
    hairline = Color(0xFFE2E2E6),
    selected = Color(0xFFE6E6EA),
    navBar = Color(0xFFFFFFFF),
)

/**
 * Material roles left out here keep darkColorScheme's defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = mint,
    onPrimary = onMint,
    // Same fill as TzColors.selected.
    secondaryContainer = Color(0xFF2A2A2E),
    onSecondaryContainer = Color.White,
    background = Color(0xFF0A0A0B),
    onBackground = Color(0xFFECECEE),
    surface = Color(0xFF141416),
    onSurface = Color(0xFFECECEE),
    surfaceVariant = Color(0xFF1C1C1F),
    onSurfaceVariant = Color(0xFF8E8E93),
    error = Color(0xFFFF4D5E),
    onError = Color(0xFF2A060B),
    outline = Color(0xFF3A3A3F),
    // Same as TzColors.hairline.
    outlineVariant = Color(0xFF26262A),
    surfaceContainer = Color(0xFF141416),
    surfaceContainerHigh = Color(0xFF1C1C1F),
)

/**
 * Mirrors DarkScheme role for role, with the light values; roles left out keep lightColorScheme's
 * defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF00805A),
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFE6E6EA),
    onSecondaryContainer = Color(0xFF111113),
    background = Color(0xFFF5F5F7),
    onBackground = Color(0xFF111113),
    surface = Color.White,
    onSurface = Color(0xFF111113),
    surfaceVariant = Color(0xFFF0F0F2),
    onSurfaceVariant = Color(0xFF6E6E73),
    error = Color(0xFFD12A3B),
    onError = Color.White,
    outline = Color(0xFFC7C7CC),
    outlineVariant = Color(0xFFE2E2E6),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F0F2),
)

/**
 * Both modes share this scale, and styles left out keep Typography's defaults. Body styles and
 * labelSmall set no weight, so they use the default weight.
 */
val TzTypography = Typography(
    headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
    // The smallest labels carry slight letter-spacing.
    labelSmall = TextStyle(fontSize = 11.sp, letterSpacing = 0.3.sp, lineHeight = 14.sp),
)

/** Tabular (fixed-width) figures. */
val tabular = TextStyle(fontFeatureSettings = "tnum")

/**
 * Static local: switching palettes recomposes the whole provided subtree, not just readers.
 * Outside AlnoFenTheme it falls back to the dark palette.
 */
val LocalTz = staticCompositionLocalOf { DarkTz }

/**
 * By default, dark follows the system setting; passing it explicitly forces either mode.
 */
@Composable
fun AlnoFenTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette and the scheme both come from the same dark flag, so content never mixes a dark
    // TzColors with a light Material scheme.
    val colors = if (dark) DarkTz else LightTz
    CompositionLocalProvider(LocalTz provides colors) {
        // Content runs inside both providers, so it can read Tz.colors and MaterialTheme values
        // for the same mode.
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = TzTypography,
            content = content,
        )
    }
}
