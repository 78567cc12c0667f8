package org.renrozo.lectures.download

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.renrozo.lectures.net.Api

/**
 * Streams an HTTP(S) URL into an on-disk file with HTTP Range-based resume,
 * size validation, and progress reporting.
 *
 * Resume semantics: if the destination is missing bytes from a prior run,
 * we append to a `.part` companion file and request `Range: bytes=N-`.
 * The server's 206 response confirms the resume; on 200 (range ignored)
 * we restart from byte 0.
 *
 * Validation: MP3 success means ≥ [MIN_MP3_BYTES]; transcript success means
 * a non-empty JSON array. A failed validation raises [ValidationException].
 */
class Downloader(private val client: OkHttpClient) {

    class WithdrawnException(url: String) : IOException("withdrawn: $url")

    fun download(
        url: String,
        target: File,
        onProgress: (bytesDone: Long, bytesTotal: Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false }
    ) {
        // Only the .part length decides the resume point; a finished target file is never
        // consulted, so a complete download is fetched again from byte 0.
        target.parentFile?.mkdirs()
        val partFile = File(target.parentFile, target.name + ".part")
        val existing = if (partFile.exists()) partFile.length() else 0L

        val req = Request.Builder().url(url)
        if (existing > 0) req.header("Range", "bytes=$existing-")

        client.newCall(req.build()).execute().use { resp ->
            val code = resp.code
            // A withdrawn transcript answers 410 + X-Transcript-Status: withdrawn;
            // a partial .part must never be completed from it.
            if (TranscriptRefresh.isWithdrawal(code, resp.header(TranscriptRefresh.STATUS_HEADER))) {
                // Thrown before the status dispatch and before the .part file is opened, so an
                // existing partial is left exactly as it was.
                throw WithdrawnException(url)
            }
            val effectiveStart = when (code) {
                206 -> existing             // server honoured Range; append from there
                // The stale partial must go: "rw" does not truncate, so leftover bytes past the
                // new body would survive and fail the size check.
                200 -> { partFile.delete(); 0L } // range ignored, restart clean
                401 -> throw Api.ApiException(401, "unauthorized")
                else -> throw IOException("HTTP $code for $url")
            }
            val body = resp.body ?: throw IOException("empty body for $url")
            val remaining = body.contentLength()
            // contentLength() is -1 when the length is unknown, which leaves no way
            // to verify completeness — treat that as "no expectation" rather than as a mismatch.
            val expectedTotal = if (remaining >= 0) effectiveStart + remaining else 0L

            RandomAccessFile(partFile, "rw").use { raf ->
                raf.seek(effectiveStart)
                val source = body.byteStream()
                val buf = ByteArray(64 * 1024)
                var written = effectiveStart
                var lastReported = 0L
                while (true) {
                    // Cancellation leaves the .part in place for a later resume.
                    // InterruptedException is not an IOException.
                    if (isCancelled()) throw InterruptedException("cancelled")
                    val read = source.read(buf)
                    if (read == -1) break
                    raf.write(buf, 0, read)
                    written += read
                    // Reports only after more than 256 KiB since the last report. lastReported
                    // starts at 0, so a resume past 256 KiB reports on its first chunk.
                    if (written - lastReported > 256 * 1024) {
                        onProgress(written, expectedTotal)
                        lastReported = written
                    }
                }
                // One final report always follows, even for an empty body.
                onProgress(written, expectedTotal)
            }

            // On a mismatch the .part is kept and the target is not replaced.
            if (remaining >= 0 && partFile.length() != expectedTotal) {
                throw ValidationException(
                    "size mismatch: got ${partFile.length()}, expected $expectedTotal"
                )
            }
        }

        // The old target is removed first because renameTo may not replace an existing file.
        if (target.exists()) target.delete()
        if (!partFile.renameTo(target)) {
            throw IOException("rename failed for ${target.name}")
        }
    }

    /** MP3 must be at least [MIN_MP3_BYTES] — anything smaller is a placeholder stub or truncated. */
    fun validateMp3(file: File) {
        // A missing file also fails here; its length() reads as 0.
        if (!file.exists() || file.length() < MIN_MP3_BYTES) {
            throw ValidationException("MP3 is ${file.length()} bytes — placeholder stub or truncated download")
        }
    }

    /** Transcript must parse as a non-empty JSON array. */
    fun validateTranscript(file: File) {
        val arr = try {
            JSONArray(file.readText())
        } catch (e: Exception) {
            // Any parse failure, including a JSON object instead of an array, becomes the same
            // ValidationException.
            throw ValidationException("transcript is not a non-empty JSON array")
        }
        if (arr.length() <= 0) {
            throw ValidationException("transcript is not a non-empty JSON array")
        }
    }

    class ValidationException(message: String) : IOException(message)

    companion object {
        // A 100 KB floor separates a real recording from tiny placeholder stubs.
        const val MIN_MP3_BYTES: Long = 100_000
    }
}
