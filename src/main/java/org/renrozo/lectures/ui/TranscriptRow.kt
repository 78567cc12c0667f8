/*
 * Pairs a segment with its optional translation text for one row.
 */
package org.renrozo.lectures.ui

import org.renrozo.lectures.data.TranscriptRepository

internal data class TranscriptRow(
    val primary: TranscriptRepository.Segment,
    val secondary: String?,
)
