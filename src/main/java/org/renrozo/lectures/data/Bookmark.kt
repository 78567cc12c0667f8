package org.renrozo.lectures.data

/**
 * A user-created waypoint tied to a specific lecture and playback position.
 */
data class Bookmark(
    val id: String,
    val lectureName: String,
    /** Lecture position in seconds (double to keep sub-second precision). */
    val positionSec: Double,
    val note: String,
    val createdAtMs: Long,
    /** Transcript text captured at the moment of marking, empty when none. */
    val snippet: String = "",
    val language: String = "",
    /** Id on the server; null until one is assigned via `setServerId`. */
    val serverId: Long? = null,
)
