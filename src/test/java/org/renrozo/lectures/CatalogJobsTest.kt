/*
 * Drives MainActivity in Robolectric against a MockWebServer that serves a three-lecture
 * catalogue, throttled MP3 bodies with Range support, and transcripts. The server can be switched
 * to answer 500 for every request. setUp stores a base URL and session in prefs, starts
 * WorkManager and sets Wi-Fi. Each test then launches the activity and waits on text in the
 * compose tree. Row order is checked by comparing the nodes' vertical positions, and visibility by
 * requiring each of the three names to be present exactly when it is listed. Downloads are checked
 * both on screen and through the files and download map in the app graph.
 */
package org.renrozo.lectures

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The catalogue, search, downloads and delete, through MainActivity against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CatalogJobsTest {
    // Compose's coroutines resume on the test thread, as on a phone's main thread, not on the thread
    // that ran their IO (the default dispatcher left state written there unseen in some runs).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Looked up on each access rather than cached, so it is the graph of the application running
     * this test.
     */
    private val graph get() = App.graph(ctx)
    private val server = MockWebServer()
    /**
     * Read on MockWebServer's dispatch thread and written by the test thread, so volatile keeps
     * the flip visible to the next request.
     */
    @Volatile private var down = false
    /**
     * Holds each MP3 request's Range header, or null if it had none; the dispatcher appends from
     * its own thread under the list's lock.
     */
    private val ranges = mutableListOf<String?>()
    /**
     * Each byte is its index truncated to 8 bits, so any piece joined at the wrong offset makes
     * the whole file differ in assertArrayEquals.
     */
    private val mp3 = ByteArray(300_000) { it.toByte() }
    private val names = listOf("Alpha", "Beta", "Gamma")

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    down -> MockResponse().setResponseCode(500)
                    path == "/api/lectures?all=true" -> MockResponse().setBody(CATALOG)
                    path.endsWith(".mp3") -> {
                        val range = request.getHeader("Range")
                        synchronized(ranges) { ranges += range }
                        // "bytes=40000-" parses to 40000 and gets a 206 with the last 260,000
                        // bytes; a request with no header gives 0 and a full 200. Only the
                        // open-ended form is parsed.
                        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                        // Throttled at 32 KiB per 40 ms, the 300,000-byte body takes about nine
                        // and a half periods, long enough for the progress bar to be seen.
                        MockResponse().setResponseCode(if (from > 0) 206 else 200)
                            .setBody(Buffer().write(mp3, from, mp3.size - from))
                            .throttleBody(32 * 1024, 40, TimeUnit.MILLISECONDS)
                    }
                    path.startsWith("/data/audio-lectures/transcripts/") ->
                        MockResponse().setBody("""[{"w":"Hello","s":0.5,"e":0.9,"a":". "}]""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // server.url("/") ends with a slash, and trimming it stores the base without one.
        Device.storedPrefs(ctx, "settings", "base_url" to server.url("/").toString().trimEnd('/'))
        Device.storedPrefs(ctx, "session", "session_id" to "s1", "email" to "a@b.c")
        Device.startProviders(ctx)
        // Wi-Fi, so downloads are not held back by the Wi-Fi-only default that the mobile-network
        // test relies on.
        Device.network(ctx, wifi = true)
    }

    @After fun tearDown() = server.shutdown()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun has(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun wait(t: String) = compose.waitUntil(20_000) { has(t) }
    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    private fun see(t: String) = compose.onNodeWithText(t).assertExists()
    /**
     * Waits until each of the three names is on screen exactly when it is listed; with no
     * arguments it waits for all three to be gone.
     */
    private fun only(vararg shown: String) = compose.waitUntil(5_000) { names.all { has(it) == it in shown } }
    private fun order(vararg shown: String) {
        only(*shown)
        val ys = shown.map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        // Positions taken in the given order are already sorted only if the rows appear top to
        // bottom in that order.
        assertEquals(ys.sorted(), ys)
    }
    /**
     * Taps the first Get button, which is Alpha's while no lecture is recent and rows sort by
     * name.
     */
    private fun getAlpha() = compose.onAllNodesWithText("Get")[0].performClick()

    @Test fun catalogueRefreshesAndShowsRows() {
        // While the server fails, the first launch shows both the empty-catalogue hint and the
        // HTTP 500 error, and the refresh after recovery must clear the error.
        down = true
        launch()
        wait("Catalog is empty — tap refresh while online.")
        wait("Refresh failed: catalog HTTP 500")
        down = false
        compose.onNodeWithContentDescription("Refresh").performClick()
        wait("Alpha")
        // Alpha's 3725 s show as "1:02 h" and Gamma's 1200 s as "20 min", each followed by the
        // languages the lecture is listed under.
        see("1972-01-01 · 1:02 h · EN RU")
        see("1980-12-12 · 20 min · EN DE")
        // Only one of the two lectures that carry a quality field shows the warning.
        assertEquals(1, compose.onAllNodesWithText("⚠ quality").fetchSemanticsNodes().size)
        assertEquals(3, compose.onAllNodesWithText("Get").fetchSemanticsNodes().size)
        assertFalse(has("Refresh failed: catalog HTTP 500"))
    }

    @Test fun findBySearchFiltersAndSortKeptAcrossRestart() {
        graph.positions.markOpened("Gamma")
        graph.bookmarks.add("Beta", 1.0, "note")
        val scenario = launch()
        wait("Alpha")
        // Gamma was marked opened before launch, so it leads, and the rest follow by name.
        order("Gamma", "Alpha", "Beta") // recent first, then by name
        val search = compose.onNode(hasSetTextAction())
        // Each query matches a different field: part of the name, a year of the lecture date, and
        // a word of the search text.
        for ((q, hit) in listOf("gam" to "Gamma", "1965" to "Beta", "hope" to "Alpha")) {
            search.performTextReplacement(q)
            only(hit)
        }
        compose.onNodeWithContentDescription("Clear").performClick()
        click("Filters  ▾")
        // Date sorts oldest first and Name goes back to alphabetical. The final Date click leaves
        // date sorting on for the rest of the test.
        click("Date"); order("Beta", "Alpha", "Gamma")
        click("Name"); order("Alpha", "Beta", "Gamma")
        click("Date")
        click("DE"); only("Gamma")
        // RU shows Beta and Alpha but not Gamma, so choosing RU replaces the DE filter instead of
        // adding to it.
        click("RU"); order("Beta", "Alpha")
        click("With bookmarks only"); only("Beta")
        // Nothing is downloaded, so this filter hides every row, and that empty result must
        // survive recreate.
        click("Downloaded"); only()
        scenario.recreate()
        wait("Filters  ▾")
        only()
        compose.onNodeWithText("Downloaded").assertIsSelected()
        click("Filters  ▾")
        // After recreate, the menu still marks the language, bookmark and sort choices made before
        // it.
        listOf("RU  ✓", "With bookmarks only  ✓", "Date  ✓").forEach(::see)
    }

    @Test fun getDownloadsWithProgressAndResumesACutDownload() {
        val dir = graph.lectureDir("Alpha").apply { mkdirs() }
        // A 40,000-byte partial file in the lecture folder, which the download should continue
        // rather than restart.
        File(dir, "audio.mp3.part").writeBytes(mp3.copyOf(40_000)) // left by a cut download
        launch()
        wait("Alpha")
        getAlpha()
        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        compose.waitUntil(10_000) { compose.onAllNodes(progress and hasAnyAncestor(hasText("Alpha"))).fetchSemanticsNodes().isNotEmpty() }
        wait("Play")
        // Exactly one audio request, starting at the partial file's length, shows the download
        // resumed and did not refetch the start.
        assertEquals(listOf("bytes=40000-"), ranges)
        assertArrayEquals(mp3, File(dir, "audio.mp3").readBytes())
        // Alpha is listed under en and ru, so both transcript files are fetched alongside the
        // audio.
        assertTrue(File(dir, "transcript.json").exists() && File(dir, "transcript_RU.json").exists())
    }

    @Test fun downloadAllShownOnMobileStaysQueuedUntilCancelAll() {
        Device.network(ctx, wifi = false) // Wi-Fi only is the default
        launch()
        wait("Alpha")
        getAlpha()
        wait("Queued")
        // Alpha is already queued, so the button counts only the two other shown lectures.
        click("⬇  Download all shown (2)")
        see("Download 2 lectures?")
        see("This will download all 2 lectures shown (~10 MB). Wi-Fi only is on. You can cancel anytime.")
        click("Download")
        // Confirming adds Beta and Gamma to Alpha, and all three wait while the network is mobile.
        wait("3 queued")
        assertEquals(3, compose.onAllNodesWithText("Queued").fetchSemanticsNodes().size)
        click("Cancel all")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Get").fetchSemanticsNodes().size == 3 }
        assertFalse(has("3 queued"))
        assertTrue(graph.downloads.map.value.isEmpty())
        // Nothing was fetched while the lectures were queued, and cancelling leaves no entry in
        // the download map.
        assertTrue(ranges.isEmpty())
    }

    @Test fun deleteRemovesADownload() {
        launch()
        wait("Alpha")
        getAlpha()
        wait("Delete")
        assertTrue(File(graph.lectureDir("Alpha"), "audio.mp3").exists())
        click("Delete")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Get").fetchSemanticsNodes().size == 3 }
        // Delete removes the whole lecture folder, not only the audio file.
        assertFalse(graph.lectureDir("Alpha").exists())
        assertTrue(graph.downloads.map.value.isEmpty())
    }

    private companion object {
        const val CATALOG = """{"en":{
            "Alpha":{"lecture_date":"1972-01-01","duration_sec":3725,"search":"faith hope","quality_source":5.5},
            "Beta":{"lecture_date":"1965-05-05","duration_sec":600,"search":"grace","quality_align":7},
            "Gamma":{"lecture_date":"1980-12-12","duration_sec":1200,"search":"love"}},
            "ru":{"Alpha":{},"Beta":{}},"de":{"Gamma":{}}}"""
    }
}
