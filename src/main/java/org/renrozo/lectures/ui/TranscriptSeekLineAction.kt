/*
 * Click handler that seeks to the row's primary segment start in milliseconds.
 */
package org.renrozo.lectures.ui

internal class TranscriptSeekLineAction(
  private val onSeekTo: (Long) -> Unit,
  private val row: TranscriptRow,
) : () -> Unit {
  override operator fun invoke() {
    onSeekTo((row.primary.startSec * 1000).toLong())
  }
}
