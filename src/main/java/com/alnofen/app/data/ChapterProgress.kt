package com.alnofen.app.data

import kotlin.math.roundToInt

/** A chapter paired with how many of its lessons the learner has completed. */
data class ChapterProgress(val chapter: Chapter, val done: Int) {
    val total: Int get() = chapter.lessons.size
    /**
     * Rounded to the nearest percent, 0 with no lessons: 2 of 3 gives 67.
     */
    val pct: Int get() = if (total == 0) 0 else ((done * 100f) / total).roundToInt()

    /** Index of the first lesson whose id "<num>-<index>" is not in [doneIds], or null if all are done. */
    fun nextLesson(doneIds: Set<String>): Int? =
        chapter.lessons.indices.firstOrNull { "${chapter.num}-$it" !in doneIds }
}
