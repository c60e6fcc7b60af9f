package com.alnofen.app.ui.common

/** How a top note is marked: its accent colour in [TopNotesHost]. */
enum class NoteKind { INFO, SUCCESS, ERROR }

/** One top note; [id] is unique for the life of its [TopNotes]. */
data class Note(val id: Long, val text: String, val kind: NoteKind)
