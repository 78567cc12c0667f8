/*
 * Shares a MockWebServer and compose finders among the job tests, and checks sign-in, the launch
 * gate, magic links and logout through MainActivity. The server is built and started as each test
 * instance is created. It records every request as path, Cookie header and body, and answers the
 * auth and catalogue endpoints from a fixed table. launch stores the base URL, and optionally a
 * session, in prefs before starting WorkManager and the activity, so the app reads them on start.
 * The finders wait up to ten seconds for a text or matcher before acting or asserting.
 */
package org.renrozo.lectures

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the job tests share: the server (a MockWebServer), the phone's stored prefs, and finders. */
abstract class AppJobs {
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Context = ApplicationProvider.getApplicationContext()
    /** Each request as "path cookie body". */
    val hits = CopyOnWriteArrayList<String>()
    /**
     * Read on the server's dispatch thread; once it is set, the catalogue answers 401.
     */
    @Volatile var revoked = false
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                // The body is read before matching so that every hit records it, and the login,
                // code and link checks can match on its contents.
                val body = r.body.readUtf8()
                // encodedPath carries no query, so the table below matches on paths only.
                val path = r.requestUrl!!.encodedPath
                hits += "$path ${r.getHeader("Cookie")} $body"
                val session = """{"session_id":"s1","email":"a@b.c"}"""
                // Login answers 429 with a message for an address containing "slow@", and 400 when
                // the captcha token is empty. A code or link succeeds only with "123456" or
                // "token=good" in the body, and then returns the new session s1.
                val (code, json) = when (path) {
                    "/api/auth/status" -> 200 to """{"authenticated":true}"""
                    "/api/lectures" -> if (revoked) 401 to "" else 200 to """{"en":{}}"""
                    "/api/auth/login" -> when {
                        "slow@" in body -> 429 to """{"message":"Wait a minute"}"""
                        "\"captcha_token\":\"\"" in body -> 400 to """{"message":"CAPTCHA required"}"""
                        else -> 200 to """{"success":true}"""
                    }
                    "/api/auth/verify-code" -> if ("123456" in body) 200 to session else 400 to ""
                    "/api/auth/verify" -> if ("token=good" in body) 200 to session else 400 to ""
                    "/api/auth/logout" -> 200 to "{}"
                    else -> 404 to ""
                }
                return MockResponse().setResponseCode(code).setBody(json)
            }
        }
        start()
    }
    val base: String get() = server.url("/").toString().trimEnd('/')

    @After fun stopServer() = server.shutdown()

    /**
     * Prefs are written before startProviders and the launch so the app sees them on its first
     * read. A signed-in launch stores session s0, which the tests then look for in Cookie headers.
     */
    fun launch(signedIn: Boolean, url: String = base, intent: Intent? = null): ActivityScenario<MainActivity> {
        Device.storedPrefs(ctx, "settings", "base_url" to url)
        if (signedIn) Device.storedPrefs(ctx, "session", "session_id" to "s0", "email" to "a@b.c")
        Device.startProviders(ctx)
        return if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }

    fun until(ok: () -> Boolean) = compose.waitUntil(10_000, ok)
    fun see(m: SemanticsMatcher) = until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    fun see(text: String) = see(hasText(text))
    fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits for a match first, then acts on the first one; scroll brings a node below the fold
     * into view before the click.
     */
    fun tap(m: SemanticsMatcher, scroll: Boolean = false) {
        see(m)
        compose.onAllNodes(m)[0].apply { if (scroll) performScrollTo() }.performClick()
    }
    fun tap(text: String) = tap(hasText(text))
    fun type(label: String, text: String) { see(label); compose.onNodeWithText(label).performTextReplacement(text) }
    /**
     * Matches anywhere in the "path cookie body" record. So "/api/auth/status session_id=s0" means
     * that path was sent with a Cookie header beginning with that session.
     */
    fun hit(part: String) = until { hits.any { part in it } }
}

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest : AppJobs() {
    private val settings = hasContentDescription("Settings")
    /**
     * Waits for the session state to report authenticated, then for the login screen to leave.
     */
    private fun signedIn() { until { App.graph(ctx).session.state.value.isAuthenticated }; gone("Send login email") }

    @Test fun launchGateAndBack() {
        val s = launch(signedIn = true)
        see(settings); hit("/api/auth/status session_id=s0")
        tap(settings); see("Account")
        // Back from Account returns to the main screen.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        gone("Account"); see(settings)
        // Next launch: the server no longer knows the session and refuses the catalogue with 401.
        s.close(); revoked = true
        ActivityScenario.launch(MainActivity::class.java)
        // The 401 on the catalogue sends the app to the login screen and clears the stored session
        // id.
        see("Send login email")
        assertNull(ctx.getSharedPreferences("session", 0).getString("session_id", null))
    }

    @Test fun signInByCode() {
        launch(signedIn = false, url = "$base/old")
        // The trailing slashes are given on purpose; later requests must still reach the server's
        // paths.
        tap("Server"); type("Base URL", "$base//"); tap("Save")
        // The 429 message from the server is shown as is.
        type("Email", "slow@b.c"); tap("Send login email"); see("Wait a minute")
        type("Email", "a@b.c"); tap("Send login email"); see("We sent a login email to"); see("a@b.c")
        tap("Use another email"); tap("Send login email")
        type("6-digit code", "000000"); tap("Log in"); see("Invalid or expired code")
        type("6-digit code", "123456"); tap("Log in"); signedIn()
    }

    @Test fun magicLink() {
        fun link(t: String) = Intent(Intent.ACTION_VIEW, Uri.parse("$base/api/auth/verify?token=$t"), ctx, MainActivity::class.java)
        val s = launch(signedIn = false, intent = link("bad"))
        // The bad token gets a 400, which leaves the login screen in place. Because the recorded
        // path carries no query, the token matched here was sent in the body.
        hit("token=bad"); see("Send login email")
        // Delivers the good link to the running activity, as a second tap on a link would.
        s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("good")) }
        signedIn()
    }

    @Test fun logOut() {
        launch(signedIn = true); tap(settings); tap("Log out")
        see("Send login email"); hit("/api/auth/logout session_id=s0")
    }
}
