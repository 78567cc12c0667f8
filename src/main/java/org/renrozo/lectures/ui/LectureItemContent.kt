/*
 * Looks up a lecture and its download state, then builds the row's play-and-open, open, download
 * and delete callbacks, all keyed by the lecture name.
 */
package org.renrozo.lectures.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.DownloadInfo
import org.renrozo.lectures.data.Lecture
import org.renrozo.lectures.download.DownloadWorker
import org.renrozo.lectures.player.PlayerConnection

// One catalog list entry: the lecture row followed by a divider.
@Composable
internal fun LazyItemScope.LectureItemContent(
    items: List<Lecture>,
    index: Int,
    player: PlayerConnection,
    onOpenLecture: (String) -> Unit,
    context: Context,
    graph: AppGraph,
    downloads: State<Map<String, DownloadInfo>>,
    speedBps: MutableDoubleState,
) {
    // The index must lie within items, since nothing here checks its bounds.
    val lecture = items[index]
    // Null when the download map has no entry under this lecture's name.
    val info = downloads.value[lecture.name]
    // Each callback is remembered against the values it captures, so it is rebuilt only when one
    // of those values changes.
    LectureRow(
        lecture,
        info,
        speedBps.doubleValue,
        remember(player, lecture, onOpenLecture) {
            {
                // Playback starts before the lecture screen opens.
                player.playLecture(lecture.name)
                onOpenLecture(lecture.name)
            }
        },
        remember(onOpenLecture, lecture) {
            { onOpenLecture(lecture.name) }
        },
        remember(context, lecture, graph) {
            {
                // The languages and the Wi-Fi-only setting are read at tap time, so settings
                // changes apply without rebuilding the callback.
                DownloadWorker.enqueue(
                    context,
                    lecture.name,
                    languagesFor(graph, lecture),
                    graph.settings.wifiOnlyDownloads,
                )
            }
        },
        remember(context, lecture) {
            { DownloadWorker.deleteLecture(context, lecture.name) }
        },
    )
    HorizontalDivider()
}
