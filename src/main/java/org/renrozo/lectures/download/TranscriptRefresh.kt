package org.renrozo.lectures.download

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.renrozo.lectures.net.BackgroundCheck

/**
 * Refreshes ONE stored transcript in place with a conditional GET keyed on its
 * bytes' SHA-256, honoring the withdrawal tombstone. A changed transcript is
 * swapped in via temp-file + atomic rename, so a concurrent offline reader
 * never sees a torn file. The request is tagged [BackgroundCheck].
 */
class TranscriptRefresh(private val client: OkHttpClient) {

    enum class Outcome {
        /** Changed — atomically replaced with the new copy. */
        UPDATED,
        /** 304, or a 200 with the same bytes — the stored copy is already the latest. */
        UNCHANGED,
        /** No transcript on disk, or the fetch failed (transport, non-200 status,
         *  invalid JSON) — the stored copy, if any, stands.
         */
        KEPT,
        /** 410 `withdrawn` — deleted from disk. */
        WITHDRAWN,
    }

    /**
     * Refresh [target] in place against [url].
     * Deletes [target] and returns [Outcome.WITHDRAWN] on a withdrawal tombstone.
     * Transport failures map to [Outcome.KEPT].
     */
    fun refresh(url: String, target: File): Outcome {
        // No stored copy means no request is sent at all.
        if (!target.exists()) return Outcome.KEPT
        val dir = target.parentFile ?: return Outcome.KEPT
        // Outside the try, so an IOException reading the stored copy propagates instead of
        // becoming KEPT.
        val sha = sha256Hex(target)

        val request = Request.Builder()
            .url(url)
            .header("If-None-Match", "\"$sha\"")
            .tag(BackgroundCheck::class.java, BackgroundCheck)
            .build()

        // Fetch to a temp file beside the target (same filesystem → atomic move).
        // Removed on every path; after the UPDATED rename the delete is a no-op.
        val tmp = File.createTempFile(target.name + ".", ".refresh", dir)
        // The temp file is created before the try, so a failure creating it also propagates.
        try {
            client.newCall(request).execute().use { resp ->
                // Withdrawal first — before the conditional-304 / 200 branches.
                if (isWithdrawal(resp.code, resp.header(STATUS_HEADER))) {
                    // Withdrawal wins over 304 and 200; tmp is still removed in finally.
                    target.delete()
                    return Outcome.WITHDRAWN
                }
                if (resp.code == 304) return Outcome.UNCHANGED
                if (resp.code != 200) return Outcome.KEPT // 401 / 5xx / other → keep
                val body = resp.body ?: return Outcome.KEPT
                // Only tmp is written; the stored transcript stays untouched until the body
                // validates.
                tmp.outputStream().use { body.byteStream().copyTo(it) }
            }

            // Never swap in an unusable transcript: validate the temp file as a
            // non-empty JSON array before it replaces the one on disk.
            try {
                // Only the validation is used; nothing is downloaded here.
                Downloader(client).validateTranscript(tmp)
            } catch (e: Downloader.ValidationException) {
                return Outcome.KEPT
            }

            // Same bytes (a 200 re-serve of an unchanged file) → keep, repaint nothing.
            if (sha256Hex(tmp) == sha) return Outcome.UNCHANGED

            // Changed → atomic rename over the old transcript.
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
            return Outcome.UPDATED
        } catch (e: IOException) {
            // Covers both transport errors and a failed move, AtomicMoveNotSupportedException
            // included; the stored copy then stands.
            return Outcome.KEPT // transport failure → keep
        } finally {
            tmp.delete()
        }
    }

    companion object {
        /** Reserved response header marking a withdrawn transcript. */
        const val STATUS_HEADER = "X-Transcript-Status"
        /**
         * Compared exactly and case-sensitively; "Withdrawn" is not a withdrawal.
         */
        private const val WITHDRAWN = "withdrawn"

        /** The withdrawal signal — 410 plus the reserved status header. */
        fun isWithdrawal(code: Int, statusHeader: String?): Boolean =
            code == 410 && statusHeader == WITHDRAWN

        /** Lowercase hex SHA-256 of [file]'s bytes — the validator compared against
         *  the stored copy.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256Hex(file: File): String {
            // Every Java platform is required to support SHA-256.
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte is formatted as two unsigned lowercase hex digits, so -1 gives "ff" and
            // the result is always 64 characters.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
