/*
 * Uploads a transcript segment's bookmark, then stores the returned server id on the local
 * bookmark.
 */
package org.renrozo.lectures.ui

import androidx.compose.runtime.MutableState
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.Bookmark
import org.renrozo.lectures.data.TranscriptRepository

internal suspend fun saveBookmarkToServer(
    graph: AppGraph,
    lectureName: String,
    seg: TranscriptRepository.Segment,
    bm: Bookmark,
    primaryLangState: MutableState<String>,
    noteState: MutableState<String>,
) {
    // French as primary language maps to English for the server copy
    val lang = if (primaryLangState.value == "fr") "en" else primaryLangState.value
    // A blank note is trimmed and sent as an empty string.
    val serverId = graph.api.createBookmark(
        lectureName,
        lang,
        0,
        0,
        seg.startSec,
        seg.endSec,
        seg.text,
        noteState.value.trim(),
    )
    // On a null id the local bookmark gets no server id, so deleting it later stays local.
    if (serverId != null) graph.bookmarks.setServerId(bm.id, serverId)
}
