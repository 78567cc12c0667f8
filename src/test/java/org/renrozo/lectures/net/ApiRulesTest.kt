/*
 * Tests Api against MockWebServer: which responses clear the stored session, the login request and
 * how its replies map to results, token and code verification, catalogue errors, and audio and
 * transcript URLs. The settings and session stores share the Robolectric context with the Api
 * under test. Replies are queued in order, and sent() inspects the latest request the server
 * recorded.
 */
package org.renrozo.lectures.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrozo.lectures.auth.SessionStore
import org.renrozo.lectures.data.SettingsStore
import org.renrozo.lectures.net.Api.LoginResult
import org.robolectric.RobolectricTestRunner

/** Api's session rule, login and verify, catalogue errors and URLs, against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule val server = MockWebServer()
    private val settings = SettingsStore(ctx)
    private val session = SessionStore(ctx)
    /**
     * Lazy, so baseUrl points at the running server before Api is built; urls() builds its own Api
     * instead.
     */
    private val api by lazy { settings.baseUrl = server.url("/").toString(); Api(settings, session) }
    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /** The latest request the server got. */
    private fun sent() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.last()

    @Test fun sessionDrop() = runBlocking<Unit> {
        // Each later case changes one argument of the first, dropping case: status 403, false in
        // second place, an /api/auth/ path, or true as the last flag.
        assertEquals("drop only on a 401 to a signed-in, foreground call outside /api/auth/",
            listOf(true, false, false, false, false), listOf(
                Api.dropsSession(401, true, "/api/lectures", false), Api.dropsSession(403, true, "/api/lectures", false),
                Api.dropsSession(401, false, "/api/lectures", false),
                Api.dropsSession(401, true, "/api/auth/status", false),
                Api.dropsSession(401, true, "/api/lectures", true)))
        session.save("s1", "e")
        reply(401)
        // Tagging the request with BackgroundCheck and sending it through Api's own client makes
        // its 401 a background one.
        val check = Request.Builder().url(server.url("/x")).tag(BackgroundCheck::class.java, BackgroundCheck).build()
        api.client.newCall(check).execute().close()
        assertEquals("cookie sent", "session_id=s1", sent().getHeader("Cookie"))
        assertEquals("background 401 keeps the session", "s1", session.sessionId())
        // These are the replies for the next three catalog calls: a 500, a foreground 401, then
        // success.
        reply(500); reply(401); reply(200, "{}")
        fun code() = (runCatching { runBlocking { api.fetchCatalogJson() } }.exceptionOrNull() as Api.ApiException).code
        assertEquals("catalog errors carry the status", listOf(500, 401), listOf(code(), code()))
        // The second call's 401 cleared the session.
        assertNull("a foreground 401 drops the session", session.sessionId())
        assertEquals("catalog body", "{}", api.fetchCatalogJson())
        val last = sent()
        assertEquals("catalog call, no cookie without a session",
            "/api/lectures?all=true" to null, last.path to last.getHeader("Cookie"))
    }

    @Test fun loginAndVerify() = runBlocking<Unit> {
        suspend fun login(code: Int, body: String): LoginResult { reply(code, body); return api.requestLogin("a@b", "t") }
        // A 429 wins even though the body claims success, and the missing message falls back to
        // "Too many requests".
        assertEquals("429 first, default message",
            LoginResult.RateLimited("Too many requests"), login(429, """{"success":true}"""))
        // The login request carries captcha_type "recaptcha" alongside the given token.
        assertEquals("login body", """{"email":"a@b","captcha_token":"t","captcha_type":"recaptcha"}""",
            sent().body.readUtf8())
        assertEquals("sent", LoginResult.EmailSent, login(200, """{"success":true}"""))
        // The captcha message maps to CaptchaRequired, other messages pass through as Error, and a
        // non-JSON body gives generic text with the status.
        assertEquals("captcha at any status", LoginResult.CaptchaRequired, login(403, """{"message":"Invalid captcha"}"""))
        assertEquals("server message", LoginResult.Error("bad email"), login(400, """{"message":"bad email"}"""))
        assertEquals("not JSON", LoginResult.Error("Login failed (HTTP 502)"), login(502, "oops"))

        reply(200, """{"session_id":"s1","email":"a@b"}""")
        assertEquals("token verified", Api.VerifyResult("s1", "a@b"), api.verifyToken("T"))
        // Token verification posts a form, while code verification posts JSON.
        assertEquals("token form", "/api/auth/verify" to "token=T&format=json",
            sent().let { it.path to it.body.readUtf8() })
        assertEquals("session saved by token", "s1", session.sessionId())
        reply(200, """{"session_id":"s2","email":"c@d"}""")
        assertEquals("code verified", Api.VerifyResult("s2", "c@d"), api.verifyCode("c@d", "123"))
        assertEquals("code body", "/api/auth/verify-code" to """{"email":"c@d","code":"123"}""",
            sent().let { it.path to it.body.readUtf8() })
        assertEquals("session saved by code", "s2", session.sessionId())
        reply(200, """{"session_id":"s3"}""")
        // A reply that lacks an email yields null, as does a 401 to a token.
        assertNull("reply without email", api.verifyCode("c@d", "1"))
        reply(401)
        assertNull("refused token", api.verifyToken("bad"))
        // Failed verifications leave in place the session saved by the last success.
        assertEquals("neither failure touches the session", "s2", session.sessionId())
    }

    @Test fun urls() {
        val api = Api(settings, session)
        // Set after Api is built, so Api must read the base URL on each call.
        settings.baseUrl = "http://h/"
        // The folder is "19" plus the name's first two chars: "72-0519 A+B" gives 1972 and "7"
        // gives 197. A space becomes %20 and a plus becomes %2B. "En" gets no suffix, while "de"
        // gets _DE.
        assertEquals("base read per call; folder 19 + 2 chars; %20 and %2B; en unsuffixed, others _XX", listOf(
            "http://h/lectures/play/mp3/1972/72-0519%20A%2BB.mp3", "http://h/data/audio-lectures/transcripts/197/7.json",
            "http://h/data/audio-lectures/transcripts/1972/72-x_DE.json",
        ), listOf(api.audioUrl("72-0519 A+B"), api.transcriptUrl("7", "En"), api.transcriptUrl("72-x", "de")))
    }
}
