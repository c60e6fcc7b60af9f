/*
 * Collects note strings from a flow: each non-null note is shown through TopNotes and then cleared
 * on the home view model, while null emissions are ignored.
 */
package com.alnofen.app

import com.alnofen.app.ui.common.TopNotes
import com.alnofen.app.ui.home.HomeViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Shows any pending home note, then consumes it. */
internal class NoteCollector(
    private val snack: TopNotes,
    private val homeVm: HomeViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            snack.show(value)
            homeVm.consumeNote()
        }
    }
}
