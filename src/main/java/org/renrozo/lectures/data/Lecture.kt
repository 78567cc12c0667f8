/*
 * Holds one catalogue row and derives a year, a duration label and a poor-quality flag from its
 * stored fields.
 */
package org.renrozo.lectures.data

/**
 * One row of the catalogue.
 */
data class Lecture(
    val name: String,
    val date: String,
    val durationSec: Double,
    val search: String,
    val qualitySource: Double?,
    val qualityAlign: Double?,
    val languages: Set<String>,
) {
    val year: String get() = if (name.length >= 2) "19" + name.take(2) else ""

    fun durationLabel(): String {
        if (durationSec <= 0) return ""
        // Fractions are dropped: 5400.9 s gives h=1, m=30, "1:30 h", and 2700 s gives "45 min".
        val s = durationSec.toInt()
        val h = s / 3600
        val m = (s % 3600) / 60
        return if (h > 0) "%d:%02d h".format(h, m) else "$m min"
    }

    val qualityIsPoor: Boolean
        get() {
            val src = qualitySource
            // Poor only for a source score in [5, 6) or an alignment score in [4, 5); a null score
            // never counts.
            if (src != null && src >= 5 && src < 6) return true
            val aln = qualityAlign
            if (aln != null && aln >= 4 && aln < 5) return true
            return false
        }
}
