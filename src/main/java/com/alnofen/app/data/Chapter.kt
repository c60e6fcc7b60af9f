/*
 * Holds a serializable course chapter with its number, title, track and lesson list.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * Missing track or lessons fields decode to their defaults.
 */
@Serializable
data class Chapter(val num: String, val title: String, val track: String = "core", val lessons: List<String> = emptyList())
