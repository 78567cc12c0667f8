/*
 * Renders the app's settings screen and writes each user change back to graph.settings or
 * graph.api. The session state, download map and app language are read from the graph's flows as
 * Compose state, so those parts redraw on their own. The wifi-only switch and base URL field keep
 * local copies seeded from settings. A LaunchedEffect keyed on the download map re-measures the
 * lectures folder on disk. Deleting everything goes through a confirmation dialog, then runs on
 * the IO dispatcher.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.DownloadState
import org.renrozo.lectures.data.SettingsStore
import org.renrozo.lectures.download.DownloadWorker
import org.renrozo.lectures.i18n.AppLang
import org.renrozo.lectures.i18n.tr

/**
 * Lays out four sections (account, appearance, downloads, server) in one scrolling column, and
 * shows the delete dialog on top when requested; onBack is called only by the top bar's back
 * arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authState by graph.session.state.collectAsState()
    val downloads by graph.downloads.map.collectAsState()
    val appLang by graph.settings.appLang.collectAsState()
    var showLanguageMenu by remember { mutableStateOf(false) }
    // Seeded from settings only on first composition, so a change made to the store elsewhere will
    // not show here until the screen is recreated.
    var wifiOnly by remember { mutableStateOf(graph.settings.wifiOnlyDownloads) }
    // Edits stay local until the save button is pressed; typing alone never changes the stored
    // URL.
    var baseUrl by remember { mutableStateOf(graph.settings.baseUrl) }
    // Stays 0 until the first walk finishes, so the storage line briefly reads 0.0 MB.
    var storageBytes by remember { mutableStateOf(0L) }
    var showDialog by remember { mutableStateOf(false) }

    // Recompute the size of the downloaded lectures whenever the download map changes
    LaunchedEffect(downloads) {
        // Walks the folder on the IO dispatcher to keep disk access off the UI thread, summing
        // regular files only; a new download map cancels a running walk and starts another.
        storageBytes = withContext(Dispatchers.IO) {
            File(context.filesDir, "lectures").walkTopDown()
                .filter { it.isFile }.sumOf { it.length() }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text(tr("settings_title")) }, navigationIcon = {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("action_back")) }
    }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // ---- Account ----
            Text(tr("settings_account"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // A null email shows a dash instead of an empty line.
            Text(authState.email ?: "—", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            // Logout runs in the screen's remembered scope, so leaving the screen cancels it if it
            // is still in flight.
            OutlinedButton(
                onClick = { scope.launch { graph.api.logout() } },
            ) { Text(tr("settings_logout")) }
            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(20.dp))

            // ---- Appearance ----
            Text(tr("settings_appearance"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the label column take the spare width, pushing the language
                // button to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(tr("settings_app_language"), style = MaterialTheme.typography.bodyLarge)
                    Text(tr("settings_app_language_sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Wrapping the button and menu in one Box anchors the dropdown to the button.
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { showLanguageMenu = true }) {
                        Text(appLang.label + "  \u25be")
                    }
                    DropdownMenu(expanded = showLanguageMenu, onDismissRequest = { showLanguageMenu = false }) {
                        // One item per AppLang entry, with a check mark on the current one; the
                        // label and mark follow appLang, which is collected from the settings
                        // flow.
                        AppLang.entries.forEach { lang ->
                            DropdownMenuItem(
                                text = { Text(lang.label + (if (lang == appLang) "  \u2713" else "")) },
                                onClick = { graph.settings.setAppLang(lang); showLanguageMenu = false }
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(20.dp))

            // ---- Downloads / storage ----
            Text(tr("settings_downloads"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(tr("settings_wifi_only"), style = MaterialTheme.typography.bodyLarge)
                    Text(tr("settings_wifi_only_sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Updates the local state and the store together, so the switch moves at once and
                // the setting persists.
                Switch(checked = wifiOnly, onCheckedChange = { wifiOnly = it; graph.settings.wifiOnlyDownloads = it })
            }
            Spacer(Modifier.height(12.dp))
            // Only finished downloads are counted; queued or failed entries in the map are
            // skipped.
            val doneCount = downloads.values.count { it.state == DownloadState.DONE }
            // Bytes are divided by 1024 twice, so 5,242,880 bytes prints as 5.0 MB; format uses
            // the default locale, so the decimal mark may be a comma.
            Text(tr("settings_storage", "size" to "%.1f MB".format(storageBytes / 1024.0 / 1024.0), "n" to doneCount.toString()),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // Enabled when either count is non-zero, so files on disk with no DONE entry in the
            // map can still be cleared.
            OutlinedButton(onClick = { showDialog = true }, enabled = doneCount > 0 || storageBytes > 0) { Text(tr("settings_delete_all")) }
            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(20.dp))

            // ---- Server URL ----
            Text(tr("common_server"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = baseUrl, onValueChange = { baseUrl = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("common_base_url")) }, singleLine = true)
            Spacer(Modifier.height(8.dp))
            Button(onClick = { graph.settings.baseUrl = baseUrl }, enabled = baseUrl.startsWith("http")) { Text(tr("settings_save_url")) }
            Text(tr("settings_url_hint", "url" to SettingsStore.DEFAULT_BASE_URL),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Drawn after the Scaffold, so the dialog sits above the whole screen.
    if (showDialog) {
        AlertDialog(onDismissRequest = { showDialog = false }, confirmButton = {
            TextButton(onClick = {
                showDialog = false
                scope.launch(Dispatchers.IO) {
                    // The keys are copied to a list first, so the loop walks the map as it was
                    // when the button was pressed. Each lecture is deleted through the worker,
                    // then the folder is removed to catch any leftover files.
                    downloads.keys.toList().forEach { DownloadWorker.deleteLecture(context, it) }
                    File(context.filesDir, "lectures").deleteRecursively()
                }
            }) { Text(tr("common_delete")) }
        }, dismissButton = {
            TextButton(onClick = { showDialog = false }) { Text(tr("common_cancel")) }
        }, title = { Text(tr("settings_delete_all_q")) }, text = { Text(tr("settings_delete_all_body")) })
    }
}
