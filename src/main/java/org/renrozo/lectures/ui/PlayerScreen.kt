package org.renrozo.lectures.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.player.PlayerConnection

// PLACEHOLDER: replaced by the Player issue.
@Composable
fun PlayerScreen(graph: AppGraph, player: PlayerConnection, lectureName: String, onBack: () -> Unit) {
    Text(lectureName)
}

@Composable
internal fun SelectableLine(
    text: String,
    style: TextStyle,
    color: Color,
    isPrimary: Boolean,
    onSeekTo: () -> Unit,
    onLookupWord: (String) -> Unit,
    onAddNote: () -> Unit,
    modifier: Modifier = Modifier,
) { Text(text, modifier, color = color, style = style) }

internal fun formatTime(ms: Long): String = (ms / 1000).toString()
