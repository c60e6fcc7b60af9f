package com.alnofen.app.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects only the symbol ids out of the rows. */
class SnapshotIdsFlow(
    private val source: Flow<HomeUiState>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // No distinct filtering: an unchanged id set is emitted again on every state.
        source.collect(SnapshotIdsCollector(collector))
    }
}
