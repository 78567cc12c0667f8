package org.renrozo.lectures.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.download.Downloader
import org.renrozo.lectures.download.TranscriptRefresh
import org.renrozo.lectures.net.Api

/**
 * Per-language lecture transcripts stored under the app's files directory.
 * A transcript file being present on disk means that language is downloaded.
 */
class TranscriptRepository(private val context: Context) {

    data class Segment(val text: String, val startSec: Double, val endSec: Double)

    data class Transcript(val lang: String, val segments: List<Segment>) {
        /**
         * When every start is 0 the transcript counts as untimed and indexAt returns -1.
         */
        val hasTiming: Boolean = segments.any { it.startSec > 0 }

        /** Index of the last segment starting at or before [positionSec]; -1 when empty or untimed. */
        fun indexAt(positionSec: Double): Int {
            if (segments.isEmpty() || !hasTiming) return -1
            var lo = 0
            var hi = segments.size - 1
            while (lo < hi) {
                // Rounding mid up lets `lo = mid` always move forward; rounding down would loop
                // forever once hi equals lo + 1.
                val mid = (lo + hi + 1) / 2
                if (segments[mid].startSec <= positionSec) lo = mid else hi = mid - 1
            }
            // A position before the first start still returns 0, not -1, so the first line shows
            // from the outset.
            return lo
        }
    }

    sealed interface Loaded {
        data class Shown(val transcript: Transcript) : Loaded
        data object Unavailable : Loaded
        data object Withdrawn : Loaded
    }

    /** File for (lecture, lang): `transcript.json` for English, `transcript_XX.json` otherwise. */
    fun transcriptFile(lectureName: String, lang: String): File {
        // Any case of "en" maps to the unsuffixed file; "de" maps to `transcript_DE.json`.
        val suffix = if (lang.lowercase() == "en") "" else "_${lang.uppercase()}"
        return File(File(context.filesDir, "lectures"), AppGraph.sanitizeDirName(lectureName))
            .resolve("transcript$suffix.json")
    }

    /** Languages whose transcript is on disk. */
    fun availableLanguages(lectureName: String): List<String> =
        listOf("en", "ru", "de", "fr").filter { transcriptFile(lectureName, it).exists() }

    /** Loads a cached transcript off disk; null when the language isn't kept or can't be parsed. */
    suspend fun load(lectureName: String, lang: String): Transcript? =
        withContext(Dispatchers.IO) {
            val file = transcriptFile(lectureName, lang)
            if (!file.exists()) return@withContext null
            runCatching { Transcript(lang, parseWords(file.readText())) }.getOrNull()
        }

    /**
     * Loads the transcript, downloading it first when absent; a withdrawn
     * transcript is reported apart from any other failure.
     */
    suspend fun ensureAndLoad(lectureName: String, lang: String, api: Api): Loaded =
        withContext(Dispatchers.IO) {
            val file = transcriptFile(lectureName, lang)
            if (!file.exists()) {
                try {
                    val downloader = Downloader(api.client)
                    downloader.download(api.transcriptUrl(lectureName, lang), file)
                    downloader.validateTranscript(file)
                } catch (error: Downloader.WithdrawnException) {
                    // The partial file is deleted, since a file on disk is taken to mean the
                    // language is downloaded.
                    file.delete()
                    return@withContext Loaded.Withdrawn
                } catch (error: Exception) {
                    file.delete()
                    return@withContext Loaded.Unavailable
                }
            }
            val transcript = runCatching { Transcript(lang, parseWords(file.readText())) }.getOrNull()
            if (transcript != null) Loaded.Shown(transcript) else Loaded.Unavailable
        }

    /**
     * Refreshes the transcript through [TranscriptRefresh]. Withdrawn when it
     * was withdrawn, Shown with the re-read text when it was updated; null
     * otherwise, including when the updated file can't be parsed.
     */
    suspend fun refreshIfChanged(lectureName: String, lang: String, api: Api): Loaded? =
        withContext(Dispatchers.IO) {
            val file = transcriptFile(lectureName, lang)
            val outcome = TranscriptRefresh(api.client).refresh(
                api.transcriptUrl(lectureName, lang), file,
            )
            when (outcome) {
                TranscriptRefresh.Outcome.WITHDRAWN -> Loaded.Withdrawn
                TranscriptRefresh.Outcome.UPDATED ->
                    runCatching { Transcript(lang, parseWords(file.readText())) }
                        .getOrNull()?.let { Loaded.Shown(it) }
                else -> null
            }
        }

    companion object {
        /**
         * Groups word objects (`w` text, `s`/`e` start/end seconds, `a`
         * trailing text, a space by default) into lines, breaking after
         * sentence punctuation once a line is longer than 40 chars, or at
         * [MAX_SEGMENT_CHARS].
         */
        fun parseWords(raw: String): List<Segment> {
            val words = JSONArray(raw)
            val out = mutableListOf<Segment>()
            val buffer = StringBuilder()
            var firstStart = Double.NaN
            var lastEnd = Double.NaN
            var previousEnd = 0.0
            fun flush() {
                if (buffer.isEmpty()) return
                // A line with no timed word starts where the previous line ended, or at 0 for the
                // first.
                val start = if (firstStart.isNaN()) previousEnd else firstStart
                val end = if (lastEnd.isNaN()) start else lastEnd
                out += Segment(buffer.toString().trim(), start, end)
                previousEnd = end
                buffer.setLength(0); firstStart = Double.NaN; lastEnd = Double.NaN
            }
            for (i in 0 until words.length()) {
                // Entries that aren't objects are skipped.
                val word = words.optJSONObject(i) ?: continue
                val text = word.optString("w")
                val trailing = word.optString("a", " ")
                // optDouble gives NaN when the key is missing, which the NaN checks below treat as
                // no timing.
                val start = word.optDouble("s")
                val end = word.optDouble("e")
                if (!start.isNaN() && firstStart.isNaN()) firstStart = start
                if (!end.isNaN()) lastEnd = end
                buffer.append(text).append(trailing)
                val endsSentence = trailing.contains('.') || trailing.contains('?') ||
                    trailing.contains('!') || trailing.contains('…')
                // A line is flushed only after a whole word, so it can run past MAX_SEGMENT_CHARS
                // by the length of its last word.
                if ((endsSentence && buffer.length > 40) || buffer.length >= MAX_SEGMENT_CHARS) flush()
            }
            flush()
            // Clamps each start to at least the previous one so indexAt's binary search sees
            // sorted starts, e.g. starts 5.0, 3.0 become 5.0, 5.0.
            var last = 0.0 // keep start times monotonic
            return out.map {
                val start = maxOf(it.startSec, last)
                last = start
                // End is raised to the start when it was earlier, so a line never ends before it
                // begins.
                Segment(it.text, start, maxOf(it.endSec, start))
            }
        }

        private const val MAX_SEGMENT_CHARS = 220
    }
}
