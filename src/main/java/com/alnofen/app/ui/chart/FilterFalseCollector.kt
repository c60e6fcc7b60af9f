/*
 * Passes only false values on to the wrapped collector and drops every true value.
 */
package com.alnofen.app.ui.chart

import kotlinx.coroutines.flow.FlowCollector

internal class FilterFalseCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!value) downstream.emit(value)
    }
}
