/*
 * Keeps the saved glossary terms as a list in a StateFlow and rewrites the whole list as a JSON
 * array after every change. The list is read once, at construction. add and delete each replace
 * the flow's value and then call persist inside the same lock, so file writes follow the order of
 * the changes. persist serialises whatever _all holds, so it has to run after the assignment.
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
 * All saved glossary terms, persisted to filesDir/notebook.json via a
 * write-then-rename of the whole file.
 */
class NotebookStore(context: Context) {
    private val file = File(context.filesDir, "notebook.json")
    private val lock = Any()

    /**
     * Declared after file because load() reads it during construction.
     */
    private val _all = MutableStateFlow(load())
    val all: StateFlow<List<NotebookTerm>> = _all

    fun add(
        term: String,
        definitionText: String,
        sourceUrl: String,
        language: String,
        dictionary: String,
        lectureName: String,
        timecodeSec: Double,
        synced: Boolean,
    ): NotebookTerm {
        // The id and creation time are generated outside the lock, so identical terms still get
        // distinct random ids.
        val t = NotebookTerm(
            id = UUID.randomUUID().toString(),
            term = term,
            definitionText = definitionText,
            sourceUrl = sourceUrl,
            language = language,
            dictionary = dictionary,
            lectureName = lectureName,
            timecodeSec = timecodeSec,
            createdAtMs = System.currentTimeMillis(),
            synced = synced,
        )
        synchronized(lock) {
            _all.value = _all.value + t
            persist()
        }
        return t
    }

    fun delete(id: String) = synchronized(lock) {
        // Removes every term with this id. An unknown id leaves the list unchanged, but the file
        // is still rewritten.
        _all.value = _all.value.filterNot { it.id == id }
        persist()
    }

    private fun load(): List<NotebookTerm> {
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            val out = ArrayList<NotebookTerm>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, and missing fields fall back to empty strings, 0
                // or false, so a partial record still loads.
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    NotebookTerm(
                        id = o.optString("id"),
                        term = o.optString("term"),
                        definitionText = o.optString("def"),
                        sourceUrl = o.optString("url"),
                        language = o.optString("lang"),
                        dictionary = o.optString("dict"),
                        lectureName = o.optString("lecture"),
                        timecodeSec = o.optDouble("tc", 0.0),
                        createdAtMs = o.optLong("created"),
                        synced = o.optBoolean("synced", false),
                    ),
                )
            }
            out
        } catch (e: Exception) {
            // Any parse failure empties the whole notebook. The unreadable file is kept aside as
            // notebook.json.bad, so the next add or delete does not overwrite it.
            file.renameTo(File(file.parentFile, file.name + ".bad"))
            emptyList()
        }
    }

    private fun persist() {
        try {
            // These short keys must match the ones load reads, or files already on disk would load
            // that field as empty.
            val arr = JSONArray()
            for (t in _all.value) {
                arr.put(
                    JSONObject().apply {
                        put("id", t.id)
                        put("term", t.term)
                        put("def", t.definitionText)
                        put("url", t.sourceUrl)
                        put("lang", t.language)
                        put("dict", t.dictionary)
                        put("lecture", t.lectureName)
                        // org.json throws on a NaN or infinite double, and the catch below
                        // swallows it, so such a timecode skips the whole write.
                        put("tc", t.timecodeSec)
                        put("created", t.createdAtMs)
                        put("synced", t.synced)
                    },
                )
            }
            // On a failed rename notebook.json is deleted and the rename retried once. Any failure
            // leaves only the in-memory list updated.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(arr.toString())
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (_: Exception) {
            // best-effort persistence
        }
    }
}
