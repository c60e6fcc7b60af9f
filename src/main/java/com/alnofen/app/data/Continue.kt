package com.alnofen.app.data

/** Where the learner left off. */
data class Continue(val chapter: Chapter, val lessonIndex: Int, val lessonTitle: String, val done: Int, val total: Int)
