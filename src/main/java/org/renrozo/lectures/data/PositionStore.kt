package org.renrozo.lectures.data

import android.content.Context

/**
 * Stores playback progress + last-opened lecture in plain SharedPreferences.
 */
class PositionStore(context: Context) {

    private val prefs = context.getSharedPreferences("positions", Context.MODE_PRIVATE)

    fun positionMs(lectureName: String): Long = prefs.getLong(key(lectureName), 0L)

    fun save(lectureName: String, positionMs: Long, durationMs: Long) {
        // Don't resume a lecture that's basically finished — treat the last ~2% as done.
        val finished = durationMs > 0 && positionMs > durationMs * 98 / 100
        // For a 60,000 ms lecture the cutoff is 58,800 ms, so saving 59,000 stores 0 and the next
        // open starts over. A durationMs of 0 or less always stores the position unchanged.
        prefs.edit().putLong(key(lectureName), if (finished) 0L else positionMs).apply()
    }

    fun clear(lectureName: String) = prefs.edit().remove(key(lectureName)).apply()

    /** The lecture the user has most recently played or opened, or null if none. */
    var lastPlayed: String?
        get() = prefs.getString(KEY_LAST_PLAYED, null)
        set(value) = prefs.edit().putString(KEY_LAST_PLAYED, value).apply()

    /** Record [lectureName] as the last played lecture and store the current time
     *  ([System.currentTimeMillis]) as its open time. */
    fun markOpened(lectureName: String) {
        // One editor writes both keys, so the last-played name and its open time are applied
        // together.
        prefs.edit()
            .putString(KEY_LAST_PLAYED, lectureName)
            .putLong(opened(lectureName), System.currentTimeMillis())
            .apply()
    }

    /** Epoch ms of the last open, or 0 if never. */
    fun openedAt(lectureName: String): Long = prefs.getLong(opened(lectureName), 0L)

    private fun key(name: String) = "pos:$name"
    private fun opened(name: String) = "opened:$name"

    private companion object {
        const val KEY_LAST_PLAYED = "last_played"
    }
}
