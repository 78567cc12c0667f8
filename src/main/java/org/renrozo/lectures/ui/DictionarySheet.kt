/*
 * Shows a modal bottom sheet where the user looks up a term in a dictionary source chosen for the
 * current language, then lists the matches with a button to add each one to the notebook. Local
 * Compose state holds the term, chosen source, menu flag, loading and searched flags, the results
 * and the running job. runSearch writes that state and the sheet body reads it to pick between a
 * spinner, a hint, a no-results message and the results list. A search runs once on first
 * composition when an initial word is given, again on the lookup button, and again each time a
 * source is picked from the menu. DictEntryCard draws a single entry and reports taps on its add
 * button through onAdd.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.DictEntry
import org.renrozo.lectures.data.defaultDictSource
import org.renrozo.lectures.data.dictSourcesFor
import org.renrozo.lectures.i18n.tr

/**
 * Term input with source-picker popup, search button, results list,
 * "Add to notebook" button per-result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DictionarySheet(
    graph: AppGraph,
    lectureName: String,
    initialWord: String,
    lang: String,
    position: Double,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet fully instead of stopping at a half-height
    // state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope belongs to the composition, so searches launched in it are cancelled when the
    // sheet leaves composition. It is also passed to DictionaryItemContent.
    val scope = rememberCoroutineScope()
    // Collecting the notebook here makes the sheet recompose when the notebook changes. The state
    // is handed to DictionaryItemContent rather than read in this function.
    val notebookState = graph.notebook.all.collectAsState()
    // remember has no key, so the field starts at initialWord and a later change of initialWord
    // does not reset what the user typed.
    var term by remember { mutableStateOf(initialWord) }
    // The default source is computed once at first composition, and a later change of lang does
    // not replace it.
    var source by remember { mutableStateOf(defaultDictSource(lang)) }
    var menuExpanded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Stays false until the first non-blank search, so the empty initial results list shows the
    // hint rather than the no-results message.
    var searched by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<DictEntry>>(emptyList()) }
    // Holds the last launched search so runSearch can cancel it before starting another.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Keys ("term|dictionary") of the entries added to the notebook from this sheet
    val addedState = remember { mutableStateOf(emptySet<String>()) }

    // Searches the trimmed term with the current lang and source. A blank term returns before any
    // state changes, so the hint or previous results stay. Each call cancels the search still
    // running, so results and loading come from the latest call.
    fun runSearch() {
        val trimmed = term.trim()
        if (trimmed.isEmpty()) return
        loading = true
        searched = true
        searchJob?.cancel()
        searchJob = scope.launch {
            results = graph.api.dictionarySearch(trimmed, lang, source)
            loading = false
        }
    }

    // The Unit key runs this once when the sheet enters composition, not on each recomposition.
    // For example, an initialWord of "  " starts no search and the hint stays visible.
    LaunchedEffect(Unit) {
        if (initialWord.isNotBlank()) runSearch()
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(tr("dict_title"), style = MaterialTheme.typography.titleLarge)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = term,
                    onValueChange = { term = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(tr("dict_search_hint")) },
                    singleLine = true,
                )
                Box(contentAlignment = Alignment.TopStart) {
                    // The label is the current source followed by an arrow, and tapping it only
                    // opens the menu.
                    TextButton(onClick = { menuExpanded = true }) { Text("$source ▾") }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Picking an item sets the source before calling runSearch, so the new
                        // search uses it. With a blank term, runSearch returns early and only the
                        // selection changes.
                        dictSourcesFor(lang).forEach { s ->
                            DropdownMenuItem(
                                text = { Text(if (s == source) "$s  ✓" else s) },
                                onClick = { source = s; menuExpanded = false; runSearch() },
                            )
                        }
                    }
                }
            }
            // The button is disabled while loading and when the term is blank. The menu path has
            // no loading check, so picking a source mid-search cancels and restarts the search
            // through runSearch.
            Button(
                onClick = { runSearch() },
                enabled = !loading && term.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                Text(tr("dict_lookup"))
            }

            // The 460dp cap makes a long results list scroll inside the LazyColumn instead of
            // growing the sheet. The 80dp minimum keeps room for the hint or spinner.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp, max = 460.dp)
                    .padding(top = 12.dp),
            ) {
                // Branch order matters. Loading comes first so the spinner replaces old results
                // during a new search. !searched is checked before results.isEmpty() so the
                // initial empty list shows the hint.
                when {
                    loading -> Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Text(
                            tr("dict_searching"),
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    !searched -> Text(
                        tr("dict_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    results.isEmpty() -> Text(
                        tr("dict_no_results"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    else -> LazyColumn {
                        // DictionaryItemContent sends each added term to the server and saves it
                        // in the notebook with the lecture name and playback position.
                        val item = DictionaryItemContent(
                            results, scope, graph, lectureName, position, addedState, notebookState,
                        )
                        // Each row is built by calling the value returned from
                        // DictionaryItemContent with this item scope and the row index.
                        items(results.size) { i -> item(this, i) }
                    }
                }
            }
        }
    }
}

/**
 * Renders one dictionary entry as a header row, an optional definition and an add button. The
 * caller decides whether it counts as added.
 */
@Composable
internal fun DictEntryCard(entry: DictEntry, added: Boolean, onAdd: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the term all remaining width, which pushes the dictionary name to
            // the right edge and lets long terms wrap.
            Text(
                entry.term,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                entry.dictionary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Entries with an empty or whitespace-only definition show only the header row and the
        // button.
        if (entry.definitionText.isNotBlank()) {
            Text(
                entry.definitionText,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            // Once added is true, the button is disabled and its label switches, so one card
            // cannot trigger onAdd twice.
            TextButton(onClick = onAdd, enabled = !added) {
                Text(tr(if (added) "dict_added" else "dict_add_to_notebook"))
            }
        }
    }
}
