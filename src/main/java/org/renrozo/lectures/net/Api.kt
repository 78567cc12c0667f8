/*
 * Wraps one OkHttp client for the lectures backend and builds every request URL from the settings'
 * base address. Each request passes through an interceptor that adds the stored session id as a
 * cookie. The same interceptor clears the session store when dropsSession reports that a 401
 * revoked the session. Login runs requestLogin first, then verifyToken or verifyCode, which save
 * the session id and email that later calls send; logout clears them. Every suspending call runs
 * its blocking execute on Dispatchers.IO; most turn failures into null, false, empty lists or
 * result objects, but fetchCatalogJson throws.
 */
package org.renrozo.lectures.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.renrozo.lectures.auth.SessionStore
import org.renrozo.lectures.data.DictEntry
import org.renrozo.lectures.data.SettingsStore

/** HTTP layer for the lectures backend: auth, catalogue, dictionary and bookmarks. */
class Api(private val settings: SettingsStore, private val session: SessionStore) {

    /**
     * Attaches the session cookie to every request and clears the session when
     * [dropsSession] decides the response revokes it. Requests tagged
     * [BackgroundCheck] never drop the session.
     */
    private val cookieAuthInterceptor = Interceptor { chain ->
        val sid = session.sessionId()
        // The session id is read once and reused as hadSession below, so the decision matches what
        // this request actually sent. Without a session, the original request goes out unchanged
        // with no Cookie header.
        val request = sid?.let {
            chain.request().newBuilder().header("Cookie", "session_id=$it").build()
        } ?: chain.request()
        // The response is returned to the caller in every case, so clearing the session only
        // affects later requests, not this one.
        val response = chain.proceed(request)
        // The path is the encoded path of the request as sent, so a 401 from the login or verify
        // endpoints never clears the session.
        if (dropsSession(
                code = response.code,
                hadSession = sid != null,
                path = request.url.encodedPath,
                background = request.tag(BackgroundCheck::class.java) != null,
            )
        ) session.clear()
        response
    }

    /**
     * One client serves every call in this class, so the interceptor applies to all of them.
     * Connects time out after 20 seconds and reads after 60.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(cookieAuthInterceptor)
        .build()

    /** The session-drop predicate: a 401 on a request that carried a session,
     *  not under `/api/auth/`, and not a background check. */
    companion object {
        // Media type for every JSON body sent here. It is internal, so other code in the same
        // module can reuse it.
        internal val JSON = "application/json; charset=utf-8".toMediaType()

        // All four conditions must hold. Example: a 401 from /api/bookmarks/7 with a session and
        // no tag returns true, while a 403 with a session, or a 401 on /api/auth/status, returns
        // false.
        fun dropsSession(
            code: Int,
            hadSession: Boolean,
            path: String,
            background: Boolean,
        ): Boolean = code == 401 && hadSession && !background && !path.startsWith("/api/auth/")
    }

    /**
     * The base address is read through the settings store on every access rather than cached, so
     * URLs built after a change use the new address.
     */
    private val base: String get() = settings.baseUrl

    /**
     * Outcome of requestLogin. Only EmailSent means the server accepted the request, and the two
     * message-carrying cases hold the server's message or a fallback text.
     */
    sealed class LoginResult {
        data object CaptchaRequired : LoginResult()
        data object EmailSent : LoginResult()
        data class Error(val message: String) : LoginResult()
        data class RateLimited(val message: String) : LoginResult()
    }

    /** POST /api/auth/login. */
    suspend fun requestLogin(email: String, captchaToken: String): LoginResult =
        withContext(Dispatchers.IO) {
            // The captcha type is always sent as recaptcha, whatever produced the token.
            val body = JSONObject()
                .put("email", email)
                .put("captcha_token", captchaToken)
                .put("captcha_type", "recaptcha")
                .toString()
            val req = Request.Builder()
                .url("$base/api/auth/login")
                .post(body.toRequestBody(JSON))
                .build()
            // Network and parsing exceptions become an Error carrying the exception message, so
            // this function returns a result instead of throwing.
            try {
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // A non-JSON reply gives a null json and an empty message, which leaves the
                    // status code to decide the result.
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    val msg = json?.optString("message").orEmpty()
                    // Order matters: a 429 wins even if the body reports success, and success is
                    // checked before any CAPTCHA text. Example: a 400 with message "Invalid
                    // captcha" gives CaptchaRequired because matching ignores case, and a 500 with
                    // an empty body gives Error("Login failed (HTTP 500)").
                    when {
                        resp.code == 429 -> LoginResult.RateLimited(msg.ifEmpty { "Too many requests" })
                        json != null && json.optBoolean("success") -> LoginResult.EmailSent
                        // captcha signals in either shape
                        resp.code == 400 && msg.contains("CAPTCHA", ignoreCase = true) ->
                            LoginResult.CaptchaRequired
                        msg.contains("CAPTCHA", ignoreCase = true) -> LoginResult.CaptchaRequired
                        else -> LoginResult.Error(msg.ifEmpty { "Login failed (HTTP ${resp.code})" })
                    }
                }
            } catch (e: Exception) { LoginResult.Error(e.message ?: "Network error") }
        }

    /**
     * Session id and email returned by both verification calls, after they have been written to
     * the session store.
     */
    data class VerifyResult(val sessionId: String, val email: String)

    /** POST /api/auth/verify with form fields token and format=json. */
    suspend fun verifyToken(token: String): VerifyResult? =
        withContext(Dispatchers.IO) {
            /**
             * Sent as form fields. Together with the Accept header this asks for the JSON body
             * that parseVerifyResponse reads.
             */
            val body = FormBody.Builder()
                .add("token", token)
                .add("format", "json")
                .build()
            val req = Request.Builder()
                .url("$base/api/auth/verify")
                .header("Accept", "application/json")
                .post(body)
                .build()
            parseVerifyResponse(req)
        }

    /** POST /api/auth/verify-code {email, code}. */
    suspend fun verifyCode(email: String, code: String): VerifyResult? =
        withContext(Dispatchers.IO) {
            // Unlike verifyToken, this sends a JSON body; both share parseVerifyResponse for
            // reading the result and saving the session.
            val body = JSONObject().put("email", email).put("code", code)
            val req = Request.Builder()
                .url("$base/api/auth/verify-code")
                .post(body.toString().toRequestBody(JSON))
                .build()
            parseVerifyResponse(req)
        }

    /**
     * Runs the call synchronously, so it relies on its callers already being on Dispatchers.IO. A
     * missing key reads as empty through optString, so the session is saved only on a 2xx reply
     * with non-empty session_id and email. Any exception, including a non-JSON body, yields null
     * without touching the store.
     */
    private fun parseVerifyResponse(req: Request): VerifyResult? = try {
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val json = JSONObject(resp.body?.string().orEmpty())
            val sid = json.optString("session_id")
            val em = json.optString("email")
            if (sid.isNotEmpty() && em.isNotEmpty()) {
                // Saving before returning means the interceptor attaches this session id to every
                // later request.
                session.save(sid, em)
                VerifyResult(sid, em)
            } else null
        }
    } catch (e: Exception) {
        null
    }

    /** GET /api/auth/status → {authenticated}. On a network failure, falls back to whether a session is held. */
    suspend fun checkStatus(): Boolean = withContext(Dispatchers.IO) {
        // A non-2xx reply counts as not authenticated, and a missing authenticated key reads as
        // false. Only exceptions fall back to the stored session, so being offline with a saved
        // session reports true.
        val req = Request.Builder().url("$base/api/auth/status").build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                JSONObject(resp.body?.string().orEmpty()).optBoolean("authenticated", false)
            }
        } catch (e: Exception) {
            session.sessionId() != null
        }
    }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        // The POST has an empty body with no content type. Its outcome and any failure are
        // ignored. Clearing the session only afterwards lets the interceptor still attach the
        // cookie to this request, and the local session ends cleared regardless.
        val req = Request.Builder().url("$base/api/auth/logout")
            .post(ByteArray(0).toRequestBody(null)).build()
        runCatching { client.newCall(req).execute().close() }
        session.clear()
    }

    /**
     * Carries the HTTP status; in this class only fetchCatalogJson throws it.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    /**
     * GET /api/lectures?all=true → raw catalogue body, unparsed.
     * Non-2xx → [ApiException] with the status code.
     */
    suspend fun fetchCatalogJson(): String = withContext(Dispatchers.IO) {
        /**
         * Nothing is caught here: network exceptions propagate unchanged, and non-2xx or bodiless
         * replies throw ApiException.
         */
        val req = Request.Builder().url("$base/api/lectures?all=true").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "catalog HTTP ${resp.code}")
            resp.body?.string() ?: throw ApiException(resp.code, "empty catalog body")
        }
    }

    /** Audio URL: the folder is "19" followed by the first 2 characters of the name. */
    fun audioUrl(name: String): String {
        // Example: name 45abc gives folder 1945 and a path ending /mp3/1945/45abc.mp3; a
        // one-character name contributes just that character.
        val folder = "19" + name.take(2)
        return "$base/lectures/play/mp3/$folder/${urlEncodePath(name)}.mp3"
    }

    /**
     * Uses the same folder rule as audioUrl. English in any case gets no suffix; any other
     * language is appended uppercased. Example: 45abc with ru gives 1945/45abc_RU.json, and with
     * EN gives 1945/45abc.json.
     */
    fun transcriptUrl(name: String, lang: String): String {
        val folder = "19" + name.take(2)
        val suffix = if (lang.lowercase() == "en") "" else "_${lang.uppercase()}"
        return "$base/data/audio-lectures/transcripts/$folder/${urlEncodePath(name)}$suffix.json"
    }

    /** GET /api/dictionary/search with the language lowercased; entries are read
     *  from the `data` array, and any failure yields an empty list. */
    suspend fun dictionarySearch(term: String, lang: String, source: String): List<DictEntry> =
        withContext(Dispatchers.IO) {
            // Only the term is URL-encoded; lang is just lowercased and source is inserted as
            // given. Example: term "hello world" becomes hello+world.
            val q = "term=${urlEncodeQuery(term)}&lang=${lang.lowercase()}&source=$source"
            val req = Request.Builder().url("$base/api/dictionary/search?$q").build()
            try {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use emptyList<DictEntry>()
                    val json = JSONObject(resp.body?.string().orEmpty())
                    // A missing or non-array data field gives an empty list, and mapNotNull skips
                    // elements that are not objects.
                    val arr = json.optJSONArray("data") ?: return@use emptyList<DictEntry>()
                    (0 until arr.length()).mapNotNull { idx ->
                        val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                        // Each missing field falls back to the search input: term, source as the
                        // dictionary, and lang. The definition prefers definition_html, then
                        // definition, then empty, and the language is lowercased either way.
                        DictEntry(
                            term = o.optString("term", term),
                            dictionary = o.optString("dictionary", source),
                            definitionHtml = o.optString("definition_html", o.optString("definition", "")),
                            sourceUrl = o.optString("source_url", ""),
                            language = o.optString("language", lang).lowercase(),
                        )
                    }
                }
            } catch (e: Exception) {
                emptyList()
            }
        }

    /** POST /api/user-terms/add; returns whether the server accepted the term. */
    suspend fun addUserTerm(entry: DictEntry, lectureId: String, timecodeSec: Double): Boolean =
        withContext(Dispatchers.IO) {
            // The single entry is sent as a one-element items array, together with the lecture id
            // and the playback position in seconds.
            val item = JSONObject()
                .put("term", entry.term)
                .put("dictionary", entry.dictionary)
                .put("definition_html", entry.definitionHtml)
                .put("source_url", entry.sourceUrl)
                .put("language", entry.language)
            val body = JSONObject()
                .put("lecture_id", lectureId)
                .put("timecode_seconds", timecodeSec)
                .put("items", JSONArray().put(item))
            val req = Request.Builder()
                .url("$base/api/user-terms/add")
                .post(body.toString().toRequestBody(JSON))
                .build()
            try {
                // Any 2xx status counts as accepted; the response body is never read.
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    /** POST /api/bookmarks → server id, or null on failure. */
    suspend fun createBookmark(
        lectureId: String, language: String, startWordIdx: Int, endWordIdx: Int,
        startTime: Double, endTime: Double, snippet: String, note: String,
    ): Long? = withContext(Dispatchers.IO) {
        // Word indices and times are sent as given; nothing here checks that start comes before
        // end.
        val body = JSONObject()
            .put("lecture_id", lectureId)
            .put("language", language)
            .put("start_word_idx", startWordIdx)
            .put("end_word_idx", endWordIdx)
            .put("start_time", startTime)
            .put("end_time", endTime)
            .put("snippet_text", snippet)
            .put("note_html", note)
        val req = Request.Builder()
            .url("$base/api/bookmarks")
            .post(body.toString().toRequestBody(JSON))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // The default of -1 marks a missing id, and takeIf turns it, or any negative id,
                // into null, so a 2xx reply without an id looks like a failure. Example:
                // {data:{id:42}} and {id:42} both give 42.
                val json = JSONObject(resp.body?.string().orEmpty())
                // Envelope {data:{id}} or bare {id} — handle both.
                (json.optJSONObject("data") ?: json).optLong("id", -1L).takeIf { it >= 0 }
            }
        } catch (e: Exception) {
            null
        }
    }

    /** DELETE /api/bookmarks/{id}. */
    suspend fun deleteBookmark(serverId: Long): Boolean = withContext(Dispatchers.IO) {
        // The id is written as a plain decimal number, so it needs no encoding; any 2xx counts as
        // deleted.
        val req = Request.Builder().url("$base/api/bookmarks/$serverId").delete().build()
        try {
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * URLEncoder applies form encoding, which turns a space into +. In a path that + would mean a
     * literal plus, so it is replaced with %20. Example: "a b" becomes a%20b.
     */
    private fun urlEncodePath(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Keeps form encoding, where + stands for a space in a query string; it is used for the
     * dictionary search term.
     */
    private fun urlEncodeQuery(s: String): String =
        URLEncoder.encode(s, "UTF-8")
}
