/*
 * Turns each emitted UI state into its set of row symbol ids, so duplicate ids collapse.
 */
package com.alnofen.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

class SnapshotIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        downstream.emit(value.rows.map { it.symbol.id }.toSet())
    }
}
