/*
 * Serializable version manifest whose Android release entry defaults to null when absent.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionManifest(
    val android: AndroidRelease? = null,
)
