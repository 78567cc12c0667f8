/*
 * Tests the download layer against MockWebServer: resumable transfer and file validation in
 * Downloader, conditional re-fetch and withdrawal in TranscriptRefresh, per-language settling in
 * LectureWithdrawal, DownloadWorker outcomes under WorkManager, and DownloadEstimates' queue
 * numbers and labels. Files live under the app's filesDir. Replies are either queued in order or,
 * for the worker, chosen by a dispatcher from the requested file name. The worker test installs
 * its own WorkManager whose clock follows the main looper, so retry backoff passes by idling the
 * looper.
 */
package org.renrozo.lectures.download

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrozo.lectures.App
import org.renrozo.lectures.Device
import org.renrozo.lectures.data.DownloadInfo
import org.renrozo.lectures.data.DownloadState
import org.renrozo.lectures.data.DownloadState.DONE
import org.renrozo.lectures.data.DownloadState.DOWNLOADING
import org.renrozo.lectures.data.DownloadState.QUEUED
import org.renrozo.lectures.data.Lecture
import org.renrozo.lectures.download.TranscriptRefresh.Outcome.KEPT
import org.renrozo.lectures.download.TranscriptRefresh.Outcome.UNCHANGED
import org.renrozo.lectures.download.TranscriptRefresh.Outcome.UPDATED
import org.renrozo.lectures.download.TranscriptRefresh.Outcome.WITHDRAWN
import org.renrozo.lectures.net.Api
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads, transcript refresh, withdrawal and the worker, against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule val server = MockWebServer()
    /**
     * Every Downloader and TranscriptRefresh request in the first two tests goes to this one path;
     * only the queued reply differs.
     */
    private val url get() = server.url("/f").toString()
    private fun file(name: String) = File(ctx.filesDir, name).apply { parentFile!!.mkdirs() }
    private fun reply(code: Int = 200, body: String = "") = MockResponse().setResponseCode(code).setBody(body)
    /**
     * A withdrawal is a 410 plus this header with the exact value "withdrawn"; a capitalised value
     * is tested below as an ordinary error.
     */
    private fun withdrawn() = reply(410).setHeader(TranscriptRefresh.STATUS_HEADER, "withdrawn")
    /**
     * 100,000 zero bytes, exactly the smallest size validateMp3 accepts.
     */
    private fun mp3() = reply().setBody(Buffer().write(ByteArray(100_000)))

    @Test fun downloaderResumeAndValidation() {
        val d = Downloader(OkHttpClient())
        val t = file("a.mp3"); val part = file("a.mp3.part").apply { writeText("abc") }
        var last = 0L to 0L
        // Queues one reply, downloads into a.mp3 and returns the thrown exception or null. The
        // default progress callback records the last (received, total) pair.
        fun get(r: MockResponse, progress: (Long, Long) -> Unit = { got, total -> last = got to total }) =
            server.enqueue(r).let { runCatching { d.download(url, t, progress) }.exceptionOrNull() }
        get(reply(206, "defg"))
        // The 206 reply resumes the transfer, and the request asked from byte 3, the length of
        // "abc".
        assertEquals("206 asks from the .part's end", "bytes=3-", server.takeRequest().getHeader("Range"))
        // The 206 body is appended to the .part, giving 7 of 7 bytes, and the .part then becomes
        // the target.
        assertEquals("206 appends", "abcdefg" to (7L to 7L), t.readText() to last)
        assertFalse("the .part becomes the file", part.exists())
        part.writeText("stale-long")
        get(MockResponse().setChunkedBody("new", 2))
        // A chunked 200 has no Content-Length, so progress reports a total of 0, and the stale
        // .part is discarded rather than appended to.
        assertEquals("200 restarts clean; unknown length unchecked", "new" to (3L to 0L), t.readText() to last)
        part.writeText("abc")
        assertTrue("410 withdrawn", get(withdrawn()) is Downloader.WithdrawnException)
        // The header value is matched exactly, so "Withdrawn" yields an ordinary IOException.
        val e = get(reply(410).setHeader(TranscriptRefresh.STATUS_HEADER, "Withdrawn"))
        assertTrue("other status is an error, not a withdrawal", e is IOException && e !is Downloader.WithdrawnException)
        // A 401 surfaces as Api.ApiException carrying the status code.
        assertEquals("401", 401, (get(reply(401)) as Api.ApiException).code)
        assertEquals("errors leave the .part", "abc", part.readText())
        // Another writer growing the .part mid-transfer is the one way its size can disagree.
        val grown = get(reply(206, "de")) { _, _ -> part.appendText("!") }
        assertTrue("size mismatch", grown is Downloader.ValidationException)
        // The rejected transfer neither replaces the earlier "new" nor deletes the .part.
        assertEquals("mismatch keeps the file and the .part", "new" to "abcde!", t.readText() to part.readText())

        val v = file("v")
        // True when the check throws ValidationException for v's current contents.
        fun bad(check: (File) -> Unit) = runCatching { check(v) }.exceptionOrNull() is Downloader.ValidationException
        // One byte under the 100,000 floor is rejected.
        assertEquals("mp3 floor", listOf(true, false),
            listOf(99_999, 100_000).map { v.writeBytes(ByteArray(it)); bad(d::validateMp3) })
        // Only a non-empty JSON array passes as a transcript.
        assertEquals("transcript: object, empty array, array", listOf(true, true, false),
            listOf("{}", "[]", "[0]").map { v.writeText(it); bad(d::validateTranscript) })
    }

    @Test fun transcriptRefreshAndWithdrawal() {
        val r = TranscriptRefresh(OkHttpClient())
        val t = file("d/transcript.json")
        val u = url
        assertEquals("no file: kept, nothing asked", KEPT to 0, r.refresh(u, t) to server.requestCount)
        t.writeText("[1]")
        // Queues a reply, refreshes, and pairs the outcome with the stored text, or with null once
        // the file is deleted.
        fun run(resp: MockResponse) = server.enqueue(resp).let { r.refresh(u, t) to t.takeIf { it.exists() }?.readText() }
        assertEquals("304", UNCHANGED to "[1]", run(reply(304)))
        // The validator sent is the SHA-256 of the stored "[1]", as hex in quotes.
        assertEquals("If-None-Match is the stored bytes' SHA-256",
            "\"080a9ed428559ef602668b4c00f114f1a11c3f6b02a435f0bdc154578e4d7f22\"",
            server.takeRequest().getHeader("If-None-Match"))
        // A 200 carrying identical bytes still counts as UNCHANGED.
        assertEquals("same bytes", UNCHANGED to "[1]", run(reply(body = "[1]")))
        assertEquals("invalid JSON", KEPT to "[1]", run(reply(body = "{")))
        // A 500 is not written even though its body "[2]" is a valid transcript.
        assertEquals("not 200", KEPT to "[1]", run(reply(500, "[2]")))
        assertEquals("changed", UPDATED to "[2]", run(reply(body = "[2]")))
        // Withdrawal deletes the stored transcript.
        assertEquals("withdrawn", WITHDRAWN to null, run(withdrawn()))
        t.writeText("[1]")
        server.shutdown()
        // After shutdown the request cannot connect, and the outcome is still KEPT with the file
        // untouched.
        assertEquals("transport failure", KEPT to "[1]", r.refresh(u, t) to t.readText())
        assertEquals("no temp file left", listOf("transcript.json"), t.parentFile!!.list()!!.toList())

        // A lecture directory holding transcripts for en (no suffix), DE and RU, one with a
        // lowercase "es" suffix, and an audio file.
        val dir = file("w/x").parentFile!!
        for (n in listOf("transcript.json", "transcript_DE.json", "transcript_RU.json", "transcript_es.json", "a.mp3"))
            File(dir, n).writeText("[1]")
        val s = MockWebServer()
        // Probed in name order: en, de, ru.
        for (resp in listOf(reply(500), withdrawn(), reply(304))) s.enqueue(resp)
        // settle maps each probed language to a URL through the lambda and returns the languages
        // whose transcripts remain.
        val left = LectureWithdrawal(TranscriptRefresh(OkHttpClient())).settle(dir) { s.url("/$it").toString() }
        // en's 500 and ru's 304 both keep their files, while de's withdrawal deletes
        // transcript_DE.json.
        assertEquals("survivors", listOf("en", "ru"), left)
        // Only three requests arrive, so the lowercase "es" file is never probed, yet it stays on
        // disk with the audio.
        assertEquals("probed languages", listOf("/en", "/de", "/ru"), List(s.requestCount) { s.takeRequest().path })
        assertEquals("files left", setOf("a.mp3", "transcript.json", "transcript_RU.json", "transcript_es.json"),
            dir.list()!!.toSet())
        s.shutdown()
    }

    @Test fun workerResults() {
        val gate = CountDownLatch(1)
        // Seeds the stored settings and session, so the app graph builds its Api against this
        // server with a signed-in session.
        Device.storedPrefs(ctx, "settings", "base_url" to server.url("").toString().trimEnd('/'))
        Device.storedPrefs(ctx, "session", "session_id" to "s", "email" to "e")
        server.dispatcher = object : Dispatcher() {
            // Replies according to the last path segment; anything unlisted, such as 71-a's DE
            // transcript, gets a 404.
            override fun dispatch(request: RecordedRequest) = when (request.path!!.substringAfterLast('/')) {
                "71-a.mp3", "72-b.mp3", "73-c.mp3", "74-d.mp3" -> mp3()
                "71-a.json" -> reply(body = "[1]")
                "71-a_FR.json" -> reply(304)
                "71-a_RU.json", "72-b.json" -> withdrawn()
                "74-d.json" -> reply(401)
                "76-f.mp3" -> mp3().also { gate.await() }
                else -> reply(404)
            }
        }
        val graph = App.graph(ctx)
        // A stored French transcript "[2]" lets the 304 for 71-a_FR keep it as a downloaded
        // language.
        graph.transcripts.transcriptFile("71-a", "fr").apply { parentFile!!.mkdirs(); writeText("[2]") }
        // WorkManager's statics outlive a Robolectric test (startProviders would hand back an earlier
        // test's instance), so this app gets its own, timed by the main looper: backoff then passes
        // with idleFor instead of waiting for real.
        val before = WorkManagerImpl.getInstance()
        // SystemClock.elapsedRealtime under Robolectric advances only as the main looper is idled,
        // so backoff delays follow idleFor.
        val looperClock = Configuration.Builder().setClock { SystemClock.elapsedRealtime() }.build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, looperClock))
        try {
            Device.network(ctx, wifi = true)
            val names = listOf("71-a", "72-b", "73-c", "74-d", "75-e")
            for (n in names)
                // Only 71-a asks for four languages; every other lecture asks for en alone.
                DownloadWorker.enqueue(ctx, n, if (n == "71-a") listOf("en", "de", "ru", "fr") else listOf("en"), false)
            fun work(n: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("download:$n").get().single()
            // Polls up to 2000 times. Each round advances the looper clock by backoff and sleeps
            // 10 ms of real time so worker threads can run. With a 30 s backoff this covers up to
            // 60,000 simulated seconds.
            fun until(backoff: Duration, done: () -> Boolean) {
                repeat(2000) {
                    if (done()) return
                    shadowOf(Looper.getMainLooper()).idleFor(backoff)
                    Thread.sleep(10)
                }
                fail("timed out")
            }
            // Waits until the first four works are finished and 75-e has failed once and been
            // enqueued again.
            until(Duration.ZERO) {
                names.take(4).all { work(it).state.isFinished } &&
                    work("75-e").let { it.state == ENQUEUED && it.runAttemptCount == 1 }
            }
            fun entry(n: String) = graph.downloads.get(n).let { it.state to it.error }
            // 75-e's audio got a 404, so its entry returns to QUEUED with that error text.
            assertEquals("first failure requeued with its error",
                QUEUED to "HTTP 404 for ${graph.api.audioUrl("75-e")}", entry("75-e"))
            // For 71-a, de got a 404 and ru was withdrawn, leaving en and fr. The byte counts are
            // those of the 100,000-byte audio.
            assertEquals("done, skipped and withdrawn languages left out",
                DownloadInfo("71-a", DONE, 100_000, 100_000, listOf("en", "fr")), graph.downloads.get("71-a"))
            assertEquals("done files", setOf("audio.mp3", "transcript.json", "transcript_FR.json"),
                graph.lectureDir("71-a").list()!!.toSet())
            // 72-b's only transcript was withdrawn, so both its entry and its directory are
            // removed, yet its work still succeeds.
            assertEquals("all withdrawn: entry and files gone", DownloadState.NOT_DOWNLOADED to false,
                graph.downloads.get("72-b").state to graph.lectureDir("72-b").exists())
            // 73-c's en transcript is a 404, which leaves no language at all.
            assertEquals("no transcript",
                DownloadState.FAILED to "no transcript available in any requested language", entry("73-c"))
            // A 401 on 74-d's transcript fails it with the session message.
            assertEquals("session expired", DownloadState.FAILED to "Session expired — log in again", entry("74-d"))
            assertEquals("work results", listOf(SUCCEEDED, SUCCEEDED, FAILED, FAILED), names.take(4).map { work(it).state })
            until(Duration.ofSeconds(30)) { work("75-e").state.isFinished }
            // Six attempts are made in all before WorkManager marks the work FAILED, and the entry
            // ends FAILED as well.
            assertEquals("retried, then failed", Triple(FAILED, 6, DownloadState.FAILED),
                Triple(work("75-e").state, work("75-e").runAttemptCount, graph.downloads.get("75-e").state))

            // Cancelled while its audio is on the way: the entry that cancel removed stays removed.
            DownloadWorker.enqueue(ctx, "76-f", listOf("en"), false)
            // DOWNLOADING shows the worker has started and is blocked on the gated audio.
            until(Duration.ZERO) { graph.downloads.get("76-f").state == DOWNLOADING }
            DownloadWorker.cancel(ctx, "76-f")
            until(Duration.ZERO) { work("76-f").state == CANCELLED }
            // Opening the gate lets the blocked transfer finish after the cancellation.
            gate.countDown()
            // No thread still runs the worker.
            until(Duration.ZERO) { Thread.getAllStackTraces().values.none { s -> s.any { it.className == DownloadWorker::class.java.name } } }
            // The worker ending its transfer does not recreate the entry that cancel removed.
            assertEquals("cancelled mid-transfer", DownloadState.NOT_DOWNLOADED, graph.downloads.get("76-f").state)
        } finally {
            // Opens the gate even if an assertion failed, so the dispatcher thread cannot stay
            // blocked, then restores the prior WorkManager.
            gate.countDown()
            WorkManagerImpl.setDelegate(before)
        }
    }

    @Test fun estimates() {
        fun info(n: String, s: DownloadState, got: Long = 0, total: Long = 0) = n to DownloadInfo(n, s, got, total)
        val m = mapOf(info("a", DOWNLOADING, 400, 1000), info("b", DOWNLOADING), info("c", QUEUED),
            info("d", DONE, 5, 5), info("e", DOWNLOADING, 150, 100))
        val b = Lecture("b", "", 10.0, "", null, null, emptySet())
        fun stats(keys: String, speed: Double) =
            DownloadEstimates.queueStats(m.filterKeys { it in keys }, { b.takeIf { l -> l.name == it } }, speed)
        // There are three DOWNLOADING entries and one QUEUED. At 2000 B/s, 8,060,600 bytes take
        // 4030.3 s, reported as 4030.
        assertEquals("left: 600 + 10 s of audio + unknown queued", DownloadEstimates.QueueStats(3, 1, 8_060_600, 4030),
            stats("abcde", 2000.0))
        // At 1000 B/s the estimate is 13 s, not 8060, because a default speed replaces it. A map
        // with only a done entry gives -1. e alone, with nothing left, gives 0.
        assertEquals("slow speed uses the default; nothing pending; pending with nothing left",
            listOf(13L, -1L, 0L), listOf(stats("abcde", 1000.0), stats("d", 1e6), stats("e", 1e6)).map { it.etaSeconds })
        // Sizes are counted in units of 1,048,576 bytes: 2,621,440 is 2.5, and 10,485,760 prints
        // as 10 with no decimal.
        assertEquals("sizes", listOf("0 MB", "2.5 MB", "10 MB"),
            listOf(0L, 2_621_440L, 10_485_760L).map(DownloadEstimates::formatSize))
        // -1 gives no label, and 0 shows as at least one second. 45 s rounds to a minute. 3569 s
        // is 59.48 min and stays 59, while 3570 s is 59.5 and becomes one hour. 5400 s is 1 h 30
        // min.
        assertEquals("etas", listOf("", "~1 сек", "~44 сек", "~1 мин", "~59 мин", "~1 ч", "~1 ч 30 мин"),
            listOf(-1L, 0, 44, 45, 3569, 3570, 5400).map(DownloadEstimates::formatEta))
    }
}
