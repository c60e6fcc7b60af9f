package com.alnofen.app.ui.common

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Transient top-of-screen notes (max 3, newest first), each individually dismissable.
 */
class TopNotes {
    val items = mutableStateListOf<Note>()
    private var next = 0L

    /** Push a note (blank text is ignored); cap to 3. */
    fun show(text: String, kind: NoteKind = NoteKind.INFO) {
        if (text.isBlank()) return
        // Ids come from a counter and are never reused, so a late dismiss can't hit a newer note.
        items.add(0, Note(next++, text, kind))
        // Newest sits at index 0, so the oldest notes are dropped.
        while (items.size > MAX) items.removeAt(items.lastIndex)
    }

    /** Push an error note. */
    fun error(text: String) = show(text, NoteKind.ERROR)

    fun dismiss(id: Long) { items.removeAll { it.id == id } }

    companion object {
        const val MAX = 3

        /** Display lifetime per note. */
        const val SHOW_MS = 4000L
    }
}
