package com.alnofen.app.data

import kotlin.Pair

/**
 * Each section pairs a display name with its chapters, sorted by num.
 */
data class LearnModel(
    val sections: List<Pair<String, List<ChapterProgress>>>,
    /** Null before any lesson is done or once the first section is complete. */
    val cont: Continue?,
    val doneLessons: Int,
    val totalLessons: Int,
)
