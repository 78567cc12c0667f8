/*
 * Exercises the data layer's rules under Robolectric: catalog parsing and refresh with its cache,
 * transcript word grouping and time lookup, lecture and dictionary text helpers, store persistence
 * across reloads and corrupt files, and position and settings clamping. Most tests write through
 * one store or repository instance, then build a fresh one on the same Context to prove that the
 * state was persisted and read back. The refresh test points SettingsStore.baseUrl at the
 * MockWebServer rule and queues replies that are consumed in order.
 */
package org.renrozo.lectures.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrozo.lectures.auth.SessionStore
import org.renrozo.lectures.data.DownloadState.DONE
import org.renrozo.lectures.data.DownloadState.DOWNLOADING
import org.renrozo.lectures.data.DownloadState.QUEUED
import org.renrozo.lectures.data.TranscriptRepository.Segment
import org.renrozo.lectures.data.TranscriptRepository.Transcript
import org.renrozo.lectures.net.Api
import org.robolectric.RobolectricTestRunner

/** The data layer's rules; Robolectric for Context, SharedPreferences and org.json. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * All stores in a test share this Context, so an instance built later reads back whatever an
     * earlier one saved to files or SharedPreferences.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * As a JUnit rule the server starts before each test and shuts down after it; here only the
     * refresh test queues replies on it.
     */
    @get:Rule val server = MockWebServer()

    /**
     * Lecture "b" appears in en, ru and de, so its fields come from en and its languages follow
     * the order en, ru, de. "c" has no en entry, so de's date "d" beats fr's "f". The lecture "z"
     * under "es" is dropped entirely.
     */
    @Test fun catalogParse() {
        // JSON order differs from the language order on purpose; "es" is outside the list.
        val inner = """{"fr":{"c":{"lecture_date":"f"}},"es":{"z":{}},"de":{"c":{"lecture_date":"d"},"b":{}},
            "ru":{"b":{"lecture_date":"r"}},"en":{"b":{"lecture_date":"e","duration_sec":5,"search":"s",
            "quality_source":5.5,"quality_align":4.2}}}"""
        val parsed = CatalogRepository.parse("""{"data":$inner}""")
        // parse accepts the payload with or without the {"data": ...} envelope and must give equal
        // lists.
        assertEquals("envelope and bare alike", parsed, CatalogRepository.parse(inner))
        assertEquals("en wins, then language order; missing fields default", listOf(
            Lecture("b", "e", 5.0, "s", 5.5, 4.2, setOf("en", "ru", "de")),
            Lecture("c", "d", 0.0, "", null, null, setOf("de", "fr")),
        ), parsed)
    }

    /**
     * Three replies are consumed, one per refresh call and in queue order: a 500, a minimal valid
     * catalog, then a body that is not JSON.
     */
    @Test fun catalogRefreshKeepsLastGood() = runBlocking {
        // baseUrl is set before Api is built, so its calls reach the mock server.
        val settings = SettingsStore(ctx).apply { baseUrl = server.url("/").toString() }
        val api = Api(settings, SessionStore(ctx))
        val repo = CatalogRepository(ctx, api)
        // This is what {"en":{"a":{}}} parses to: every field at its default and en as the only
        // language.
        val good = listOf(Lecture("a", "", 0.0, "", null, null, setOf("en")))
        for (r in listOf(MockResponse().setResponseCode(500), MockResponse().setBody("""{"en":{"a":{}}}"""),
            MockResponse().setBody("not json"))) server.enqueue(r)
        // A 500 makes refresh return false and records "catalog HTTP 500" in lastError.
        assertEquals("failed response", false to "catalog HTTP 500", repo.refresh() to repo.lastError.value)
        assertEquals("good response", true to good, repo.refresh() to repo.lectures.value)
        assertNull("success clears the error", repo.lastError.value)
        // An unparseable body fails the refresh without replacing the list that the earlier
        // success stored.
        assertFalse("bad response", repo.refresh())
        assertEquals("bad response keeps the list", good, repo.lectures.value)
        // A second repository on the same Context loads the last good list from the cache, not the
        // rejected body.
        val again = CatalogRepository(ctx, api).apply { loadCached() }
        assertEquals("cache holds the last good", good, again.lectures.value)
    }

    @Test fun transcriptWordsAndIndex() {
        val w40 = "w".repeat(40); val v38 = "v".repeat(38); val x219 = "x".repeat(219)
        // A short sentence doesn't break; 40 chars exactly doesn't either; untimed words start at the
        // previous end; 220 chars break; starts never go back and ends never precede starts.
        val raw = """[{"w":"Hi","s":4,"e":5,"a":". "},{"w":"$w40","s":1,"e":2,"a":"!"},1,
            {"w":"$v38","a":"… "},{"w":"y","a":". "},{"w":"$x219","s":9},{"w":"tail","s":3,"e":10}]"""
        // Traced: "Hi. " is too short to end a line. w40's start 1 and end 2 are lifted to 4, and
        // the line ends after "!" at 45 chars. v38 has no times, so it takes the previous end, 4.
        // "v38… " is exactly 40 chars and the line continues, so "y." closes it. x219 has no end,
        // so its end equals its start, 9. tail's start 3 is lifted to 9 while its end 10 stands.
        // The bare 1 in the array adds nothing.
        assertEquals("lines", listOf(
            Segment("Hi. $w40!", 4.0, 4.0), Segment("$v38… y.", 4.0, 4.0),
            Segment(x219, 9.0, 9.0), Segment("tail", 9.0, 10.0),
        ), TranscriptRepository.parseWords(raw))
        // The starts are 0, 3, 3 and 7. The expected indices match the last segment whose start is
        // at or before the time, and a time before the first start gives 0. So 3.0 lands on index
        // 2, the second of the equal starts.
        val t = Transcript("en", listOf(0.0, 3.0, 3.0, 7.0).map { Segment("", it, it) })
        assertEquals("before first, on a repeated start, between, after last",
            listOf(0, 2, 2, 3), listOf(-1.0, 3.0, 5.0, 99.0).map(t::indexAt))
        // A transcript whose only segment starts and ends at 0 counts as untimed and, like an
        // empty one, answers -1.
        assertEquals("untimed and empty", listOf(-1, -1),
            listOf(listOf(Segment("", 0.0, 0.0)), emptyList()).map { Transcript("en", it).indexAt(5.0) })
    }

    @Test fun lectureAndDictionaryText() {
        // Builds lectures that differ only in duration, quality scores or name; the other fields
        // are empty.
        fun lec(d: Double = 0.0, s: Double? = null, a: Double? = null, n: String = "72-1") =
            Lecture(n, "", d, "", s, a, emptySet())
        // 3599.9 s gives "59 min", so minutes are truncated rather than rounded, and 0 gives an
        // empty label.
        assertEquals("duration label", listOf("", "1:00 h", "59 min"),
            listOf(0.0, 3600.0, 3599.9).map { lec(it).durationLabel() })
        // The name "72-1" yields the year 1972, while "7" yields "".
        assertEquals("year", listOf("1972", ""), listOf(lec().year, lec(n = "7").year))
        // Source 5.0 is poor but 6.0 and 4.9 are not. Align 4.0 is poor but 5.0 and 3.9 are not.
        // Align 4.5 makes a lecture poor even with source 7.0.
        assertEquals("poor quality bounds", listOf(true, false, false, true, false, false, true),
            listOf(lec(s = 5.0), lec(s = 6.0), lec(s = 4.9), lec(a = 4.0), lec(a = 5.0), lec(a = 3.9),
                lec(s = 7.0, a = 4.5)).map { it.qualityIsPoor })
        // Traced: the leading spaces and the tab are trimmed, and &nbsp; and the double space
        // become single spaces. The paragraph end plus both <br> spellings give one blank line.
        // Each <li>, with or without attributes, becomes a "• " line, and &lt; &gt; &quot; &#39;
        // are decoded.
        val html = "  <p>A&nbsp;&amp;  B</p><br/><BR><ul><li class=x>one</li>" +
            "<li>two &lt;3&gt; &quot;q&quot; &#39;s&#39;</li></ul>\t"
        assertEquals("definition text", "A & B\n\n• one\n• two <3> \"q\" 's'",
            DictEntry("", "", html, "", "").definitionText)
    }

    @Test fun storesSurviveReloadAndCorruptFiles() {
        // Adds three bookmarks plus one that is deleted at once, then sets a server id, so the
        // reloaded file must reflect every change.
        val bs = BookmarksStore(ctx)
        val late = bs.add("L", 5.0, "n", "snip", "de", 7L)
        val early = bs.add("L", 1.5, "")
        val other = bs.add("M", 0.0, "m")
        bs.delete(bs.add("L", 3.0, "gone").id)
        bs.setServerId(early.id, 9L)
        val marks = BookmarksStore(ctx)
        // A fresh store keeps insertion order across lectures, while forLecture sorts one
        // lecture's bookmarks by position: 1.5 before 5.0.
        assertEquals("bookmarks reloaded", listOf(late, early.copy(serverId = 9L), other), marks.all.value)
        assertEquals("a lecture's bookmarks by position", listOf(early.copy(serverId = 9L), late), marks.forLecture("L"))

        val nb = NotebookStore(ctx)
        val term = nb.add("t", "d", "u", "de", "dwds", "L", 1.5, true)
        nb.delete(nb.add("x", "", "", "", "", "", 0.0, false).id)
        // The entry deleted right after adding is absent once the store is reloaded.
        assertEquals("notebook reloaded", listOf(term), NotebookStore(ctx).all.value)

        val ds = DownloadStore(ctx)
        val done = DownloadInfo("a", DONE, 5, 5, listOf("en", "de"))
        val failed = DownloadInfo("b", DownloadState.FAILED, error = "e")
        // The last update for "d" uses the default state, which removes the queued "d" entry
        // before the reload.
        listOf(done, failed, DownloadInfo("c", DOWNLOADING, 1, 9), DownloadInfo("d", QUEUED), DownloadInfo("d"))
            .forEach(ds::update)
        // Progress 1 of 9 survives the rewrite of DOWNLOADING to QUEUED on reload.
        assertEquals("downloads reloaded, DOWNLOADING as QUEUED, NOT_DOWNLOADED dropped",
            mapOf("a" to done, "b" to failed, "c" to DownloadInfo("c", QUEUED, 1, 9)), DownloadStore(ctx).map.value)

        File(ctx.filesDir, "bookmarks.json").writeText("{[")
        File(ctx.filesDir, "notebook.json").writeText("{[")
        // This file is valid JSON with one unknown state, yet the whole map loads empty, not just
        // the bad entry.
        File(ctx.filesDir, "downloads.json").writeText("""{"a":{"state":"DONE"},"b":{"state":"BOGUS"}}""")
        assertEquals("corrupt files load empty", listOf(0, 0, 0), listOf(BookmarksStore(ctx).all.value.size,
            NotebookStore(ctx).all.value.size, DownloadStore(ctx).map.value.size))
        // After a failed load, the next add saves normally while the unreadable text survives in a
        // .bad file beside it.
        BookmarksStore(ctx).add("L", 1.0, ""); NotebookStore(ctx).add("t", "", "", "", "", "", 0.0, false)
        assertEquals("an unreadable file is kept aside, not overwritten", listOf("{[", "{["),
            listOf("bookmarks.json.bad", "notebook.json.bad").map { File(ctx.filesDir, it).readText() })
    }

    @Test fun positionAndSettingsRules() {
        val p = PositionStore(ctx)
        // Saves and then reads back lecture "L", so each call overwrites the previous position.
        fun saved(pos: Long, dur: Long): Long { p.save("L", pos, dur); return p.positionMs("L") }
        assertEquals("past 98% counts as finished; no duration keeps the position",
            listOf(58_800L, 0L, 5_000L), listOf(saved(58_800, 60_000), saved(58_801, 60_000), saved(5_000, 0)))
        val s = SettingsStore(ctx)
        // The surrounding spaces and trailing slashes are stripped, and a new store reads the
        // trimmed value.
        s.baseUrl = " http://h:1/x// "
        assertEquals("url trimmed", "http://h:1/x", SettingsStore(ctx).baseUrl)
        fun font(v: Float): List<Float> {
            // Returns the live flow value and the value a fresh store reads, so the clamp must
            // happen before saving.
            s.setFontScale(v); return listOf(s.fontScale.value, SettingsStore(ctx).fontScale.value)
        }
        assertEquals("font clamped, live and stored", listOf(1.8f, 1.8f, 0.7f, 0.7f), font(2.5f) + font(0.5f))
        fun speed(v: Float): Float { s.playbackSpeed = v; return s.playbackSpeed }
        // Playback speed is clamped to the range 0.5 to 2.
        assertEquals("speed clamped", listOf(2f, 0.5f), listOf(speed(3f), speed(0.1f)))
    }
}
