package com.alnofen.app.ui.nav

import androidx.compose.ui.graphics.ImageBitmap

/** Avatar: initials as a fallback, plus an optional photo. */
data class Avatar(
    val initials: String,
    val photo: ImageBitmap? = null,
)
