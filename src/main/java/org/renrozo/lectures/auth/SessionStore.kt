package org.renrozo.lectures.auth

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tiny wrapper around the session id. The id and email are persisted in
 * shared preferences so a fresh process launch can resume the session, and
 * are exposed as a state flow.
 */
class SessionStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Must stay below prefs, because read() runs during construction and needs prefs already set.
     */
    private val _state = MutableStateFlow(read())

    val state: StateFlow<AuthState> = _state

    fun sessionId(): String? = _state.value.sessionId

    fun save(sessionId: String, email: String) {
        prefs.edit().putString(KEY_SESSION, sessionId).putString(KEY_EMAIL, email).apply()
        _state.value = AuthState(sessionId, email)
    }

    fun clear() {
        // Wipes every key in the "session" file. apply() writes to disk asynchronously, while the
        // flow updates at once.
        prefs.edit().clear().apply()
        _state.value = AuthState(null, null)
    }

    private fun read(): AuthState = AuthState(
        sessionId = prefs.getString(KEY_SESSION, null),
        email = prefs.getString(KEY_EMAIL, null),
    )

    data class AuthState(val sessionId: String?, val email: String?) {
        // An empty id counts as signed out, the same as null.
        val isAuthenticated: Boolean get() = !sessionId.isNullOrEmpty()
    }

    private companion object {
        const val KEY_SESSION = "session_id"
        const val KEY_EMAIL = "email"
    }
}
