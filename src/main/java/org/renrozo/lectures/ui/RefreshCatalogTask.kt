package org.renrozo.lectures.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.renrozo.lectures.AppGraph

// Reloads the catalog, then clears the pull-to-refresh indicator.
internal fun refreshCatalogTask(
    graph: AppGraph,
    refreshing: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    graph.catalog.refresh()
    refreshing.value = false
}
