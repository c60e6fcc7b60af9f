package com.alnofen.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Seed file track keys → display section names, in section order. */
val TRACK_NAMES: LinkedHashMap<String, String> = linkedMapOf(
    "core" to "Core curriculum",
    "vp" to "Volume Profile & Order Flow",
    "pf" to "Prop Firm Mastery",
)

/**
 * Seed keys that Chapter lacks are skipped instead of failing the decode.
 */
private val seedJson = Json { ignoreUnknownKeys = true }

/** Parse the ordered chapter seed JSON. */
fun parseSeed(body: String): List<Chapter> = seedJson.decodeFromString(body)

/**
 * Roll the seed up into the dashboard model: per-section progress (blank tracks count as `core`),
 * lesson totals of the first section, and the [cont] "next lesson" strip, taken from the first
 * chapter of that section that isn't complete ([cont] == null before any lesson is done or once
 * every chapter of that section is complete).
 */
fun learnModel(chapters: List<Chapter>, done: Set<String>): LearnModel {
    // Done keys are "<num>-<lessonIndex>", e.g. chapter 3's first lesson is "3-0".
    val prog = chapters.map { c ->
        ChapterProgress(c, c.lessons.indices.count { i -> "${c.num}-$i" in done })
    }
    // Sections follow TRACK_NAMES order and empty ones are dropped, so the first section may not
    // be core.
    val sections = TRACK_NAMES.entries
        .map { (key, name) ->
            name to prog.filter { (it.chapter.track.ifBlank { "core" }) == key }
                .sortedWith(compareBy({ it.chapter.num.toIntOrNull() ?: Int.MAX_VALUE }, { it.chapter.num }))
        }
        .filter { it.second.isNotEmpty() }

    val core = sections.firstOrNull()?.second.orEmpty()
    val totalLessons = core.sumOf { it.total }
    val doneLessons = core.sumOf { it.done }
    val active = core.firstOrNull { it.done < it.total }
    val cont =
        if (doneLessons == 0 || active == null) {
            null
        } else {
            // A null next lesson falls back to 0; an out-of-range index gives an empty title.
            val li = active.nextLesson(done) ?: 0
            Continue(active.chapter, li, active.chapter.lessons.getOrElse(li) { "" }, active.done, active.total)
        }
    return LearnModel(sections, cont, doneLessons, totalLessons)
}
