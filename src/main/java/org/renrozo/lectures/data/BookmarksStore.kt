/*
 * Keeps every bookmark in one in-memory list, published as a state flow, and mirrors that list to
 * a JSON file in the app's files directory. The file is read once, when the store is constructed.
 * Each change (add, setServerId, delete) swaps in a new list under a shared lock and then rewrites
 * the whole file. Reads take the current snapshot without locking.
 */
package org.renrozo.lectures.data

import android.content.Context

import java.io.File
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-file backed bookmark store, one global list (bookmarks scoped per-lecture
 * via `forLecture`).
 */
class BookmarksStore(context: Context) {

    private val file = File(context.filesDir, "bookmarks.json")
    private val lock = Any()
    /**
     * load() runs during construction and reads file, so file must be declared above this line.
     */
    private val _all = MutableStateFlow(load())
    val all: StateFlow<List<Bookmark>> = _all

    /**
     * Returns a new list with exact name matches, sorted by position ascending; positions 30.5 and
     * 12.0 come back as 12.0 then 30.5.
     */
    fun forLecture(name: String): List<Bookmark> =
        _all.value.filter { it.lectureName == name }.sortedBy { it.positionSec }

    fun add(
        lectureName: String,
        positionSec: Double,
        note: String,
        snippet: String = "",
        language: String = "",
        serverId: Long? = null,
    ): Bookmark {
        val b = Bookmark(
            id = UUID.randomUUID().toString(),
            lectureName = lectureName,
            positionSec = positionSec,
            note = note,
            createdAtMs = System.currentTimeMillis(),
            snippet = snippet,
            language = language,
            serverId = serverId,
        )
        // Swapping the list and writing the file under one lock stops two concurrent adds from
        // both building on the old list and losing one entry, and keeps file writes in order.
        synchronized(lock) {
            _all.value = _all.value + b
            persist()
        }
        return b
    }

    fun setServerId(id: String, serverId: Long) {
        synchronized(lock) {
            // An id with no match leaves the list unchanged, but the file is still rewritten.
            _all.value = _all.value.map {
                if (it.id == id) it.copy(serverId = serverId) else it
            }
            persist()
        }
    }

    fun byId(id: String): Bookmark? = _all.value.firstOrNull { it.id == id }

    fun delete(id: String) {
        synchronized(lock) {
            _all.value = _all.value.filter { it.id != id }
            persist()
        }
    }

    private fun load(): List<Bookmark> {
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. Missing fields load as empty
                    // strings, 0.0 position and 0 creation time. A missing or JSON-null serverId
                    // loads as null.
                    val obj = arr.optJSONObject(i) ?: continue
                    add(
                        Bookmark(
                            id = obj.optString("id"),
                            lectureName = obj.optString("lecture"),
                            positionSec = obj.optDouble("pos", 0.0),
                            note = obj.optString("note"),
                            createdAtMs = obj.optLong("created"),
                            snippet = obj.optString("snippet", ""),
                            language = obj.optString("lang", ""),
                            serverId = if (obj.has("serverId") && !obj.isNull("serverId"))
                                obj.optLong("serverId") else null,
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // An unreadable or malformed file loads as an empty list; it is kept aside as
            // bookmarks.json.bad, so the next persist does not overwrite it.
            file.renameTo(File(file.parentFile, file.name + ".bad"))
            emptyList()
        }
    }

    private fun persist() {
        // Any failure here is dropped, so the in-memory list stays updated even when the file is
        // not.
        try {
            val arr = JSONArray()
            _all.value.forEach { b ->
                arr.put(JSONObject().apply {
                    put("id", b.id)
                    put("lecture", b.lectureName)
                    put("pos", b.positionSec)
                    put("note", b.note)
                    put("created", b.createdAtMs)
                    put("snippet", b.snippet)
                    put("lang", b.language)
                    // The key is left out when serverId is null, which load reads back as null.
                    b.serverId?.let { put("serverId", it) }
                })
            }
            // Write to a temp file first, then move it over the real one.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(arr.toString())
            // If the move fails, the old file is deleted and the move is tried again.
            if (!tmp.renameTo(file)) {
                file.delete(); tmp.renameTo(file)
            }
        } catch (_: Exception) { /* swallow */ }
    }
}
