package org.renrozo.lectures.ui

import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.Bookmark

/**
 * Click handler that removes one bookmark from graph.bookmarks by its id.
 */
internal class DeleteBookmarkAction(
    private val graph: AppGraph,
    private val mark: Bookmark,
) : () -> Unit {
    override fun invoke() {
        graph.bookmarks.delete(mark.id)
    }
}
