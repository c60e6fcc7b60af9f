/*
 * Serializable Android release record; only versionCode is required, other fields default when
 * absent.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AndroidRelease(
    val versionCode: Int,
    val versionName: String = "",
    val url: String = "",
    val notes: List<String> = emptyList(),
    val minVersionCode: Int = 0,
)
