/*
 * Wraps a Boolean flow so that collecting it yields only its false values, by putting a
 * FilterFalseCollector around each downstream collector.
 */
package com.alnofen.app.ui.chart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterFalseFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FilterFalseCollector(collector))
    }
}
