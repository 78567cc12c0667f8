/*
 * Describes one lecture download's state, byte progress, languages and last error.
 */
package org.renrozo.lectures.data

data class DownloadInfo(
    val name: String,
    val state: DownloadState = DownloadState.NOT_DOWNLOADED,
    val progressBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val languages: List<String> = emptyList(),
    val error: String? = null,
) {
    /**
     * Gives 0 while totalBytes is 0 and clamps to 0..1; 50 of 200 bytes gives 0.25.
     */
    val progressFraction: Float
        get() = if (totalBytes > 0L) (progressBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
}
