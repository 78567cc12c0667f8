/*
 * Exercises the lecture player through MainActivity with DeviceAudio's decoder, audio track and
 * clock, so playback time advances with Robolectric's clock. The server offers one lecture in en,
 * de and fr and serves its MP3. It serves transcripts from a map the tests can change, and answers
 * bookmark, dictionary and other calls. Every request is logged as method, path, Cookie header and
 * body. Each test either writes a finished download into the lecture folder or leaves the player
 * to stream. It then opens the lecture from the catalogue row and drives playback, transcript,
 * bookmarks and the dictionary by their text.
 */
package org.renrozo.lectures

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

// The player is reached from the catalogue: a row whose text is the lecture name opens it on tap.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceAudio.Track::class, DeviceAudio.Codec::class, DeviceAudio.Clock::class])
class PlayerJobsTest {
    // Compose's coroutines resume on the test thread, as on a phone's main thread, not on the thread
    // that ran their IO (the default dispatcher left state written there unseen in some runs).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val name = "71-0312 Light"
    /**
     * A getter, so it reads the folder from the app graph of the running test.
     */
    private val dir get() = app.graph.lectureDir(name)
    // Transcripts on the server by file suffix ("" English); "W" is withdrawn, none a 404.
    private val served = mutableMapOf("" to doc("Light"), "_DE" to doc("Licht"))
    /**
     * The dispatcher appends from the server's thread while tests read the list, so it is a
     * concurrent list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()

    // 30 lines, one every 2 s
    private fun doc(w: String) = JSONArray((0..29).map {
        JSONObject().put("w", "$w sentence number $it goes on for a while").put("s", it * 2 + .5).put("a", ". ")
    }).toString()
    /**
     * What the player shows for line i: its text followed by the period of the "a" field.
     */
    private fun line(w: String, i: Int) = "$w sentence number $i goes on for a while."

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                val path = r.path!!
                requests += "${r.method} $path ${r.getHeader("Cookie")} ${r.body.readUtf8()}"
                val ok = MockResponse()
                return when {
                    path.startsWith("/api/lectures") ->
                        ok.setBody("""{"en":{"$name":{}},"de":{"$name":{}},"fr":{"$name":{}}}""")
                    path.endsWith(".mp3") -> ok.setBody(Buffer().write(MP3))
                    // Transcript paths end in the lecture name plus a suffix. The part after the
                    // last "Light", minus ".json", picks the entry: "" for English and "_DE" for
                    // German, while the French suffix finds none and gets a 404.
                    path.endsWith(".json") -> when (val t = served[path.substringAfterLast("Light").removeSuffix(".json")]) {
                        null -> ok.setResponseCode(404)
                        "W" -> ok.setResponseCode(410).setHeader("X-Transcript-Status", "withdrawn")
                        else -> ok.setBody(t)
                    }
                    // The new bookmark's server id. DELETE /api/bookmarks/7 does not equal this
                    // path and falls to the default "{}" answer.
                    path == "/api/bookmarks" -> ok.setBody("""{"id":7}""")
                    path.startsWith("/api/dictionary") ->
                        ok.setBody("""{"data":[{"term":"Light","definition":"electromagnetic radiation"}]}""")
                    else -> ok.setBody("{}")
                }
            }
        }
        server.start()
        Device.storedPrefs(app, "settings", "base_url" to server.url("/").toString().trimEnd('/'))
        Device.storedPrefs(app, "session", "session_id" to "s1", "email" to "a@b.c")
        Device.startProviders(app)
        // Installed after the prefs and before any launch, as DeviceAudio requires.
        DeviceAudio.install()
    }

    /**
     * Lays out a finished download: the audio plus the given transcript files.
     */
    private fun download(vararg files: Pair<String, String>) {
        dir.mkdirs()
        File(dir, "audio.mp3").writeBytes(MP3)
        for ((f, text) in files) File(dir, f).writeText(text)
    }

    private lateinit var scenario: ActivityScenario<MainActivity>
    @After fun close() {
        scenario.close()
        server.shutdown()
    }

    private fun open() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        see(name)
        tap(name)
    }

    // Time passes only as the main looper is idled for a duration (compose's waits don't).
    private fun see(text: String, sub: Boolean = false) = compose.waitUntil(30_000) {
        // Each poll moves the simulated clock by 100 ms, which lets audio play and position
        // updates land before the check.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun sent(start: String, vararg has: String) = requests.any { r -> r.startsWith(start) && has.all { it in r } }

    @Test fun playSpeedPauseAndResume() {
        download("transcript.json" to doc("Light"))
        open()
        // The duration comes from the frames in the downloaded MP3.
        see("1:02") // the duration, read from the file
        compose.onNodeWithContentDescription("Play").performClick()
        see("0:03")
        // One tap moves the speed from 1.0 to 1.25.
        tap("1.0×")
        tap("❚❚")
        assertEquals(1.25f, app.graph.settings.playbackSpeed)
        val sec = app.graph.positions.positionMs(name) / 1000
        // Pausing after about three seconds of play saves the position and the open time.
        assertTrue(sec in 3..5 && app.graph.positions.openedAt(name) > 0)
        scenario.recreate()
        see(name)
        tap(name)
        // sec is at most 5, so the single-digit form matches the restored position.
        see("0:0$sec")
    }

    @Test fun transcriptFollowsSeeksAndSwitchesLanguage() {
        // At 50 s the current line is 24, which starts at 48.5 s. Nothing is downloaded, so the
        // audio and transcript come from the server.
        app.graph.positions.save(name, 50_000, 0)
        open()
        see(line("Light", 24)) // the current line, followed
        // Swiping the transcript stops it following the audio until Follow audio brings the
        // current line back.
        compose.onNodeWithText(line("Light", 24)).assertIsDisplayed().performTouchInput { swipeDown() }
        tap("Follow audio")
        compose.onNodeWithText(line("Light", 24)).assertIsDisplayed()
        tap(line("Light", 26))
        see("0:52")
        tap("FR")
        // fr has no transcript on the server, so its 404 shows an error instead.
        see("couldn't be fetched", sub = true)
        tap("DE")
        see(line("Licht", 26))
        // Shows the English lines beside the German ones.
        tap("Show +EN")
        see(line("Light", 26))
        tap("Font A+")
        assertEquals(1.1f, app.graph.settings.fontScale.value, 0.001f)
        // The streamed audio was requested with the session cookie.
        assertTrue(sent("GET /lectures/play/mp3/1971/", "session_id=s1"))
    }

    @Test fun bookmarksAddSeekAndDeleteOnServer() {
        download("transcript.json" to doc("Light"))
        open()
        see(line("Light", 3))
        tap(line("Light", 3))
        see("0:06")
        compose.onNodeWithContentDescription("Add bookmark").performClick()
        see("Bookmark at 0:06")
        compose.onNodeWithText("Note (optional)").performTextInput("remember this")
        tap("Save")
        tap(line("Light", 4))
        see("0:08")
        tap("Marks (1)")
        see("Synced with server")
        // Tapping the bookmark's note seeks back to its time.
        tap("remember this")
        see("0:06")
        tap("Marks (1)")
        compose.onNodeWithContentDescription("Delete").performClick()
        see("No bookmarks yet", sub = true)
        // The delete goes to the server with the id returned by the earlier POST.
        compose.waitUntil { sent("DELETE /api/bookmarks/7") }
        assertTrue(sent("POST /api/bookmarks", "remember this"))
    }

    @Test fun lineNoteKeepsTheLineAsSnippet() {
        download("transcript.json" to doc("Light"))
        open()
        see(line("Light", 1))
        compose.onNodeWithText(line("Light", 1)).performTouchInput { longClick() }
        see("Selected passage")
        tap("Add note")
        compose.onNodeWithText("Note (optional)").performTextInput("a thought")
        tap("Save")
        // serverId 7 means the POST was answered and its id stored.
        compose.waitUntil { app.graph.bookmarks.forLecture(name).firstOrNull()?.serverId == 7L }
        val bm = app.graph.bookmarks.forLecture(name).single()
        assertEquals(line("Light", 1), bm.snippet)
        assertEquals(2.5, bm.positionSec, 0.0)
        assertTrue(sent("POST /api/bookmarks", "a thought", line("Light", 1)))
    }

    @Test fun dictionaryLookupAddsToNotebook() {
        download("transcript.json" to doc("Light"))
        open()
        see(line("Light", 0))
        compose.onNodeWithText(line("Light", 0)).performTouchInput { doubleClick(Offset(4f, 4f)) }
        see("electromagnetic radiation")
        tap("Add to notebook")
        compose.waitUntil { app.graph.notebook.all.value.any { it.term == "Light" } }
        assertTrue(sent("GET /api/dictionary/search?term=Light&lang=en"))
        assertTrue(sent("POST /api/user-terms/add"))
    }

    @Test fun storedTranscriptRefreshedOrWithdrawn() {
        // The English file on disk differs from the server's copy. The German one will be answered
        // with 410 and the withdrawn header.
        download("transcript.json" to doc("Old"), "transcript_DE.json" to doc("Licht"))
        served["_DE"] = "W"
        open()
        see(line("Light", 0)) // changed on the server: replaced on screen and on disk
        assertEquals(doc("Light"), File(dir, "transcript.json").readText())
        tap("DE")
        see("This transcript has been withdrawn.")
        // A withdrawn transcript is also deleted from disk.
        compose.waitUntil { !File(dir, "transcript_DE.json").exists() }
    }

    companion object {
        // 62.4 s of MPEG-1 Layer III frames, 32 kbps 48 kHz mono: 96 bytes each, headers only
        val MP3 = ByteArray(2600 * 96).also {
            for (i in it.indices step 96) {
                it[i] = -1; it[i + 1] = -5; it[i + 2] = 0x14; it[i + 3] = -64
            }
        }
    }
}
