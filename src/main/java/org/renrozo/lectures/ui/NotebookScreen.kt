package org.renrozo.lectures.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.i18n.tr

/**
 * The terms saved from the dictionary sheet, newest first, each with the lecture and the playback
 * time it was saved at, and a delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookScreen(graph: AppGraph, onBack: () -> Unit) {
    val all by graph.notebook.all.collectAsState()
    // The store keeps terms in the order they were added; newest first here.
    val terms = all.sortedByDescending { it.createdAtMs }

    Scaffold(topBar = { TopAppBar(title = { Text(tr("notebook_title")) }, navigationIcon = {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("action_back")) }
    }) }) { pad ->
        if (terms.isEmpty()) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(tr("notebook_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            return@Scaffold
        }
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp)) {
            items(terms, key = { it.id }) { t ->
                Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(t.term, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Text(t.dictionary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                    // A blank definition is omitted rather than shown as an empty line.
                    if (t.definitionText.isNotBlank()) {
                        Text(t.definitionText, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The timecode is in seconds; formatTime takes milliseconds.
                        Text("${t.lectureName} · ${formatTime((t.timecodeSec * 1000).toLong())}", modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { graph.notebook.delete(t.id) }) { Text(tr("common_delete")) }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
