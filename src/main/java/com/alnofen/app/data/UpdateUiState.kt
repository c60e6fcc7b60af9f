/*
 * Groups an optional release with its update kind, a dl value and a permission flag; the defaults
 * hold no release.
 */
package com.alnofen.app.data

data class UpdateUiState(
    val release: AndroidRelease? = null,
    val kind: UpdateKind = UpdateKind.NONE,
    val dl: Dl = Dl.Idle,
    val needsPermission: Boolean = false,
)
