/*
 * Click handler that passes the row's primary segment to the add-note callback.
 */
package org.renrozo.lectures.ui

import org.renrozo.lectures.data.TranscriptRepository

internal class TranscriptNoteLineAction(
  private val onAddNote: (TranscriptRepository.Segment) -> Unit,
  private val row: TranscriptRow,
) : () -> Unit {
  override operator fun invoke() {
    onAddNote(row.primary)
  }
}
