/*
 * Hosts the Compose UI, owns a PlayerConnection for the activity's lifetime, and turns magic-link
 * deep links into a pending token that the UI can read. onCreate connects the player and reads the
 * launch intent before it sets content. onNewIntent sends later links into the same state.
 */
package org.renrozo.lectures

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import org.renrozo.lectures.player.PlayerConnection
import org.renrozo.lectures.ui.AppRoot
import org.renrozo.lectures.ui.RenrozoTheme

class MainActivity : ComponentActivity() {

    private lateinit var playerConnection: PlayerConnection
    /**
     * This is Compose state, so a token set from onNewIntent reaches AppRoot without restarting
     * the activity.
     */
    private val pendingMagicToken = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        playerConnection = PlayerConnection(this)
        playerConnection.connect()

        // Handle magic link deep link from launch intent
        extractMagicToken(intent)

        setContent {
            RenrozoTheme {
                val graph = App.graph(this@MainActivity)
                AppRoot(graph, playerConnection, pendingMagicToken)
            }
        }

        lifecycleScope.launch {
            val graph = App.graph(this@MainActivity)
            // The status check runs only when a stored session is authenticated at launch. It runs
            // in lifecycleScope, so it is cancelled with the activity.
            if (graph.session.state.value.isAuthenticated) {
                graph.api.checkStatus()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        extractMagicToken(intent)
    }

    override fun onPause() {
        playerConnection.savePosition()
        super.onPause()
    }

    override fun onDestroy() {
        playerConnection.release()
        super.onDestroy()
    }

    private fun extractMagicToken(intent: Intent?) {
        val uri = intent?.data ?: return
        // A missing or empty token leaves any earlier pending token in place.
        if (uri.path?.startsWith("/api/auth/verify") == true) {
            val token = uri.getQueryParameter("token")
            if (!token.isNullOrEmpty()) {
                pendingMagicToken.value = token
            }
        }
    }
}
