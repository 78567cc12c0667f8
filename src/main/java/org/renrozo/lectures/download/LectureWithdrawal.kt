package org.renrozo.lectures.download

import java.io.File

/**
 * The offline withdrawal rule for one lecture directory: each stored transcript
 * is re-checked against its source. A lecture is never offline-withdrawn on mp3
 * integrity alone.
 */
class LectureWithdrawal(private val refresh: TranscriptRefresh) {

    /**
     * Settle [dir]'s transcripts. Each present transcript is probed:
     * 304 → untouched; 200 → atomically replaced; 410 `withdrawn` → deleted;
     * transport failure → kept as-is.
     *
     * @return the languages still on disk afterwards (the files left standing).
     */
    fun settle(dir: File, urlFor: (lang: String) -> String): List<String> {
        // Outcomes are ignored; the state on disk is what counts.
        for (file in transcriptFiles(dir)) {
            refresh.refresh(urlFor(languageOf(file)), file)
        }
        // Listed again so that transcripts deleted as withdrawn drop out of the result.
        return transcriptFiles(dir).map { languageOf(it) }
    }

    companion object {
        /**
         * Only a suffix of 2–3 uppercase letters matches; transcript_es.json is ignored.
         */
        private val NAME = Regex("""transcript(?:_([A-Z]{2,3}))?\.json""")

        /** Transcript files present in [dir] (`transcript*.json`), name-sorted. */
        fun transcriptFiles(dir: File): List<File> =
            dir.listFiles().orEmpty().filter { NAME.matches(it.name) }.sortedBy { it.name }

        /** A transcript file's language: `transcript.json` → en, `_ES` → es. */
        fun languageOf(file: File): String {
            // transcript.json has no group 1 value, which maps to "en".
            val suffix = NAME.matchEntire(file.name)?.groupValues?.get(1).orEmpty()
            return if (suffix.isEmpty()) "en" else suffix.lowercase()
        }
    }
}
