/*
 * Renders one dictionary entry in a lazy list as a card with an add action, followed by a divider.
 * A row counts as added if its term|dictionary key is in the shared addedState set, or if the
 * notebook already holds the same term for this lecture. Adding marks the key at once, then calls
 * the API in a coroutine and saves the result to the notebook.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.DictEntry
import org.renrozo.lectures.data.NotebookTerm

internal class DictionaryItemContent(
    private val items: List<DictEntry>,
    private val coroutineScope: CoroutineScope,
    private val graph: AppGraph,
    private val lectureName: String,
    private val timecodeSec: Double,
    private val addedState: MutableState<Set<String>>,
    private val notebookState: State<List<NotebookTerm>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // Entries are identified by term and dictionary
        val key = "${entry.term}|${entry.dictionary}"
        // The notebook check compares only term and lecture name, so saving a term from one
        // dictionary marks that term as added in every dictionary.
        val isAdded = key in addedState.value ||
                notebookState.value.any { it.term == entry.term && it.lectureName == lectureName }
        // addedState is read when the lambda runs, so it always sees the current set even though
        // it is not a remember key.
        val onAdd: () -> Unit = remember(entry, coroutineScope, graph, lectureName, timecodeSec) {
            {
                // Marking the key before the network call shows the card as added right away;
                // adding a key twice leaves the set unchanged.
                addedState.value = addedState.value + key
                coroutineScope.launch {
                    // The notebook save waits for this call, because its result is passed in as
                    // the last argument.
                    val saved = graph.api.addUserTerm(entry, lectureName, timecodeSec)
                    graph.notebook.add(
                        entry.term,
                        entry.definitionText,
                        entry.sourceUrl,
                        entry.language,
                        entry.dictionary,
                        lectureName,
                        timecodeSec,
                        saved,
                    )
                }
            }
        }
        DictEntryCard(entry, isAdded, onAdd)
        HorizontalDivider()
    }
}
