package org.renrozo.lectures.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AutoScrollReset(
    private val programmaticScroll: MutableState<Boolean>,
    private val autoScroll: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a scroll started by the user turns auto-scroll off
        if (!programmaticScroll.value) {
            autoScroll.value = false
        }
    }
}
