/*
 * Draws one bookmark entry of a lazy list. invoke looks up the bookmark by index and shows its
 * time, an optional note and a sync-status label. Both click handlers are remembered per bookmark,
 * so recomposition reuses them until the player, graph or bookmark changes.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.Bookmark
import org.renrozo.lectures.i18n.tr
import org.renrozo.lectures.player.PlayerConnection

// Item content of PlayerScreen's bookmark list. Each row is a clickable Row
// whose tap action works on the player, the auto-scroll flag and the
// bookmarks-open flag for that bookmark. The trailing icon button deletes
// the bookmark.
internal class PlayerScreenBookmarkRow(
  private val items: List<Bookmark>,
  private val player: PlayerConnection,
  private val autoScroll: MutableState<Boolean>,
  private val bookmarksOpen: MutableState<Boolean>,
  private val graph: AppGraph,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // items[index] throws if index is outside the list, so the caller must pass an index within
    // the bounds of items.
    val bm: Bookmark = items[index]
    // Keyed on player and bm only; the two flags are written at click time, so the handler does
    // not need rebuilding when their values change.
    val onSeek: () -> Unit = remember(player, bm) {
      {
        // positionSec times 1000 gives milliseconds, e.g. 12.5 becomes 12500; toLong drops any
        // fraction of a millisecond.
        player.seekTo((bm.positionSec * 1000).toLong())
        // Each seek also turns auto-scroll on and closes the bookmarks panel.
        autoScroll.value = true
        bookmarksOpen.value = false
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onSeek).padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1 gives the text column all width left after the delete button.
      Column(modifier = Modifier.weight(1.0f)) {
        Text(
          text = formatTime((bm.positionSec * 1000).toLong()),
          color = MaterialTheme.colorScheme.primary,
          style = MaterialTheme.typography.bodyMedium,
        )
        // An empty note adds no line.
        if (bm.note.length > 0) {
          Text(text = bm.note, style = MaterialTheme.typography.bodySmall)
        }
        // The label reads "bkm_synced" when serverId is set, and "bkm_local_only" otherwise.
        Text(
          text = tr(if (bm.serverId != null) "bkm_synced" else "bkm_local_only"),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelSmall,
        )
      }
      // A new delete action is built only for a different graph or bookmark.
      val onDelete: () -> Unit = remember(graph, bm) {
        DeleteBookmarkAction(graph, bm)
      }
      IconButton(onClick = onDelete) {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = tr("action_delete"))
      }
    }
  }
}
