/*
 * Click handler that jumps playback to a bookmark, turns auto-scroll back on and closes the
 * bookmark list.
 */
package org.renrozo.lectures.ui

import androidx.compose.runtime.MutableState
import org.renrozo.lectures.data.Bookmark
import org.renrozo.lectures.player.PlayerConnection

internal class BookmarkSeekAction(
    private val player: PlayerConnection,
    private val mark: Bookmark,
    private val autoScroll: MutableState<Boolean>,
    private val bookmarksOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        autoScroll.value = true
        // Bookmark seconds become milliseconds, so 90 seeks to 90000.
        player.seekTo((mark.positionSec * 1000).toLong())
        bookmarksOpen.value = false
    }
}
