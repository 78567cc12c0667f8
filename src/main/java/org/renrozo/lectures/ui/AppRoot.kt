package org.renrozo.lectures.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState

import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.i18n.localAppLang
import org.renrozo.lectures.player.PlayerConnection

/**
 * Top-level gate and navigation. Shows LoginScreen when unauthenticated, else the catalog;
 * catalog → player, catalog → settings, catalog → notebook. A stack-based back history makes
 * system Back pop the current screen instead of closing the app.
 *
 * Also handles the magic-login token: when [pendingMagicToken] holds a token, this verifies it
 * and then clears it.
 */
@Composable
fun AppRoot(
    graph: AppGraph,
    player: PlayerConnection,
    pendingMagicToken: MutableState<String?>,
) {
    val authState by graph.session.state.collectAsState()
    val appLang by graph.settings.appLang.collectAsState()
    // Navigation entries: e.g. [Catalog, Settings]. System Back pops the last entry so it
    // returns to the previous screen instead of immediately exiting the app. A screen equal to
    // the current top is not pushed twice.
    val stack = remember { mutableStateListOf<Screen>(Screen.Catalog) }
    val current = stack.last()
    fun push(screen: Screen) { if (stack.last() != screen) stack.add(screen) }
    // Never removes the root entry, so the stack is never empty and stack.last() cannot throw.
    fun pop() { if (stack.size > 1) stack.removeAt(stack.size - 1) }

    // Consume the pending token: verify it once, then clear.
    val pendingToken = pendingMagicToken.value
    LaunchedEffect(pendingToken) {
        // Null means nothing is pending; an empty string is neither verified nor cleared.
        val token = pendingToken ?: return@LaunchedEffect
        if (token.isNotEmpty()) {
            graph.api.verifyToken(token)
            // Clearing changes the effect key to null, so the effect restarts and returns at once.
            pendingMagicToken.value = null
        }
    }

    // Show whatever is cached right away.
    LaunchedEffect(Unit) { graph.catalog.loadCached() }

    // A successful sign-in should populate on its own: key the automatic pull on the authed flag and
    // fire it once signed in with an empty catalog.
    val isAuthed = authState.isAuthenticated
    LaunchedEffect(isAuthed) {
        // Runs only when the flag flips, and pulls only if no lectures are loaded at that moment.
        if (authState.isAuthenticated && graph.catalog.lectures.value.isEmpty()) {
            graph.catalog.refresh()
        }
    }

    CompositionLocalProvider(localAppLang provides appLang) {
        if (!authState.isAuthenticated) {
            LoginScreen(graph)
            // The stack is kept while signed out, so signing back in returns to the screen that
            // was on top.
            return@CompositionLocalProvider
        }

        // System Back returns to the previous screen (enabled only when there is history to go back to).
        BackHandler(enabled = stack.size > 1) { pop() }
        // The Login entry renders the catalog; sign-in gating comes from the auth state, not the
        // stack.
        when (current) {
            is Screen.Login, Screen.Catalog -> CatalogScreen(
                graph,
                player,
                onOpenPlayer = { lectureName -> push(Screen.Player(lectureName)) },
                onOpenSettings = { push(Screen.Settings) },
                onOpenNotebook = { push(Screen.Notebook) },
            )
            is Screen.Player -> PlayerScreen(graph, player, current.lectureName) { pop() }
            Screen.Settings -> SettingsScreen(graph) { pop() }
            Screen.Notebook -> NotebookScreen(graph) { pop() }
        }
    }
}
