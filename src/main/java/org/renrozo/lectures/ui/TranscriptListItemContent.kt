/*
 * Renders one transcript row of a lazy list, picked from items by index. The row at currentIndex
 * gets a tinted background and stronger text color, and all text sizes scale with fontScale. When
 * twoColumns is set and the row has a translation, the texts sit side by side; otherwise they
 * stack vertically. Every line goes through SelectableLine with callbacks bound to the row's
 * primary segment, while word lookups pass straight to onLookupWord.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.renrozo.lectures.data.TranscriptRepository

internal class TranscriptListItemContent(
    private val items: List<TranscriptRow>,
    private val currentIndex: Int,
    private val onSeekTo: (TranscriptRepository.Segment) -> Unit,
    private val onAddNote: (TranscriptRepository.Segment) -> Unit,
    private val twoColumns: Boolean,
    private val primaryIsEnglish: Boolean,
    private val fontScale: Float,
    private val timed: Boolean,
    private val onLookupWord: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val row = items[index]
        // At most one row is highlighted; a currentIndex outside items, such as -1, highlights
        // none.
        val isCurrent = index == currentIndex
        // Background comes before padding, so the tint also fills the 16dp and 6dp padded area.
        val baseModifier = Modifier
            .fillMaxWidth()
            .background(
                if (isCurrent) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                else MaterialTheme.colorScheme.surface,
            )
            .padding(horizontal = 16.dp, vertical = 6.dp)

        // Size and line height scale together, e.g. a 16sp size with fontScale 1.25 becomes 20sp.
        val primaryStyle = MaterialTheme.typography.bodyLarge.copy(
            fontSize = MaterialTheme.typography.bodyLarge.fontSize * fontScale,
            lineHeight = MaterialTheme.typography.bodyLarge.lineHeight * fontScale,
        )
        // The stacked translation is a further 5% smaller, e.g. 14sp at fontScale 1.0 gives
        // 13.3sp.
        val secondaryStyle = MaterialTheme.typography.bodyMedium.copy(
            fontSize = MaterialTheme.typography.bodyMedium.fontSize * fontScale * 0.95f,
            lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * fontScale * 0.95f,
        )
        // Color hierarchy: primary line is the focal text (high emphasis);
        // the stacked secondary line is supplementary (medium emphasis).
        // If the row isn't current, the primary line drops one notch too.
        val primaryColor = if (isCurrent) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant
        // Unlike primaryColor, this does not change when the row is current.
        val secondaryColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f)

        // Every line of the row seeks to and annotates the row's primary segment.
        val onSeekLine = remember(onSeekTo, row) { { onSeekTo(row.primary) } }
        // Keying remember on the callback and the row recreates these lambdas only when either
        // changes.
        val onNoteLine = remember(onAddNote, row) { { onAddNote(row.primary) } }

        // Side-by-side layout needs both the flag and a translation; rows without one fall back to
        // the stacked layout even when twoColumns is true.
        if (twoColumns && row.secondary != null) {
            // Column order is fixed, English on the left and the translation on the right,
            // whichever text is the primary segment.
            val englishText = if (primaryIsEnglish) row.primary.text else row.secondary
            // With primaryIsEnglish false, the secondary text goes left and the primary segment's
            // text goes right.
            val translationText = if (primaryIsEnglish) row.secondary else row.primary.text
            Row(
                modifier = baseModifier,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SelectableLine(
                    text = englishText,
                    style = primaryStyle,
                    color = primaryColor,
                    isPrimary = timed,
                    onSeekTo = onSeekLine,
                    onLookupWord = onLookupWord,
                    onAddNote = onNoteLine,
                    modifier = Modifier.weight(1f),
                )
                // Both columns share primaryStyle and primaryColor, and equal weights split the
                // width evenly after the 16dp gap.
                SelectableLine(
                    text = translationText,
                    style = primaryStyle,
                    color = primaryColor,
                    // Translation column also seeks the audio.
                    isPrimary = timed,
                    onSeekTo = onSeekLine,
                    onLookupWord = onLookupWord,
                    onAddNote = onNoteLine,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Column(
                modifier = baseModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Every line gets isPrimary = timed, whether it shows the primary or the
                // translated text.
                SelectableLine(
                    text = row.primary.text,
                    style = primaryStyle,
                    color = primaryColor,
                    isPrimary = timed,
                    onSeekTo = onSeekLine,
                    onLookupWord = onLookupWord,
                    onAddNote = onNoteLine,
                    modifier = Modifier.fillMaxWidth(),
                )
                val secondary = row.secondary
                if (secondary != null) {
                    // The translation line uses the smaller, dimmer style with a 2dp gap above it.
                    SelectableLine(
                        text = secondary,
                        style = secondaryStyle,
                        color = secondaryColor,
                        // Stacked translation also doubles as a seek target.
                        isPrimary = timed,
                        onSeekTo = onSeekLine,
                        onLookupWord = onLookupWord,
                        onAddNote = onNoteLine,
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    )
                }
            }
        }
    }
}
