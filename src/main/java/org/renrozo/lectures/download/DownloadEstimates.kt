/*
 * Estimates how many bytes the download queue still has to fetch and how long that will take, and
 * formats both for display. queueStats walks every download entry, counts the active and queued
 * ones, and sums remainingBytes for each entry. remainingBytes falls back to estimatedBytes from
 * the lecture's duration whenever no real total size is known. The resulting QueueStats carries
 * the ETA, which formatEta and formatSize turn into short strings, and the methods share no state.
 */
package org.renrozo.lectures.download

import org.renrozo.lectures.data.DownloadInfo
import org.renrozo.lectures.data.DownloadState
import org.renrozo.lectures.data.Lecture

/** Rough download-size / ETA math for the download queue. */
object DownloadEstimates {
    /** Bitrate assumption when the download's total size is not known yet. */
    const val BYTES_PER_AUDIO_SEC = 6000L

    /**
     * Fallback transfer rate used by queueStats whenever the measured speed is 1000 or less, for
     * example before any speed has been measured.
     */
    const val DEFAULT_SPEED_BPS = 600_000.0

    data class QueueStats(
        val activeCount: Int,
        val queuedCount: Int,
        val remainingBytes: Long,
        /** < 0 when nothing pending; 0 when pending but nothing left to fetch. */
        val etaSeconds: Long,
    ) {
        val totalPending: Int get() = activeCount + queuedCount
        val hasWork: Boolean get() = totalPending > 0
    }

    fun queueStats(
        downloads: Map<String, DownloadInfo>,
        lectureByName: (String) -> Lecture?,
        speedBps: Double,
    ): QueueStats {
        var active = 0
        var queued = 0
        var remaining = 0L
        for ((name, info) in downloads) {
            when (info.state) {
                DownloadState.DOWNLOADING -> active++
                DownloadState.QUEUED -> queued++
                else -> Unit
            }
            // Entries in any other state still pass through here but add 0 bytes.
            remaining += remainingBytes(info, lectureByName(name))
        }
        val pending = active + queued
        val eta = when {
            pending <= 0 -> -1L
            remaining <= 0L -> 0L
            else -> {
                // Example: 6,000,000 bytes left at a reported speed of 500 falls back to 600,000,
                // giving an ETA of 10 seconds.
                val speed = if (speedBps > 1_000) speedBps else DEFAULT_SPEED_BPS
                (remaining / speed).toLong()
            }
        }
        return QueueStats(active, queued, remaining, eta)
    }

    fun remainingBytes(info: DownloadInfo, lecture: Lecture?): Long =
        when (info.state) {
            DownloadState.DOWNLOADING -> {
                // A known total wins, and coerceAtLeast keeps progress past the total from giving
                // a negative remainder.
                if (info.totalBytes > 0) (info.totalBytes - info.progressBytes).coerceAtLeast(0)
                else estimatedBytes(lecture?.durationSec ?: 0.0)
            }
            DownloadState.QUEUED -> estimatedBytes(lecture?.durationSec ?: 0.0)
            else -> 0L
        }

    fun estimatedBytes(durationSec: Double): Long =
        if (durationSec > 0.0) (durationSec * BYTES_PER_AUDIO_SEC).toLong() else 8_000_000L

    fun formatSize(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        return when {
            mb >= 100 -> "%.0f MB".format(mb)
            mb >= 10 -> "%.0f MB".format(mb)
            else -> "%.1f MB".format(mb)
        }
    }

    /** Human ETA for total queue remaining time. */
    fun formatEta(seconds: Long): String {
        if (seconds < 0) return ""
        // From 0 to 44 s the ETA is shown in seconds with a floor of 1, so an ETA of 0 reads as 1
        // second.
        if (seconds < 45) return "~${seconds.coerceAtLeast(1)} сек"
        // Rounds to the nearest minute: 90 s gives 2 min, and 3630 s gives 61 min, which is shown
        // as 1 h 1 min.
        val minutes = (seconds + 30) / 60
        if (minutes < 60) return "~$minutes мин"
        val h = minutes / 60
        val m = minutes % 60
        return if (m == 0L) "~$h ч" else "~$h ч $m мин"
    }
}
