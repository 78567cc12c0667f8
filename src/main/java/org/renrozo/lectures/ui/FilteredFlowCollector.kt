/*
 * Collector that forwards true values to the wrapped collector and drops every false one.
 */
package org.renrozo.lectures.ui

import kotlinx.coroutines.flow.FlowCollector

class FilteredFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
