package org.renrozo.lectures.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.Bookmark

/**
 * Click handler that removes one bookmark from graph.bookmarks by its id, and from the server when
 * it has a server id.
 */
internal class DeleteBookmarkAction(
    private val graph: AppGraph,
    private val mark: Bookmark,
) : () -> Unit {
    override fun invoke() {
        graph.bookmarks.delete(mark.id)
        // Not tied to the screen: the server copy goes even if the list is closed at once.
        mark.serverId?.let { id -> CoroutineScope(Dispatchers.IO).launch { graph.api.deleteBookmark(id) } }
    }
}
