/*
 * Keeps a map from lecture name to DownloadInfo in a StateFlow and mirrors it to a JSON file in
 * the app's files directory. The map is read from disk once, at construction. After that, update
 * is the only place that assigns the flow, and remove goes through it. Each update swaps in a new
 * map and rewrites the whole file under one lock, while get reads the current snapshot without
 * locking.
 */
package org.renrozo.lectures.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-lecture download state. Persists a small JSON map to
 * filesDir/downloads.json. On startup any DOWNLOADING left-overs are
 * normalised to QUEUED.
 */
class DownloadStore(context: Context) {
    private val file = File(context.filesDir, "downloads.json")
    private val lock = Any()

    /**
     * Must stay below the file property, because load() runs during construction and reads it.
     */
    private val _map = MutableStateFlow(load())
    val map: StateFlow<Map<String, DownloadInfo>> = _map

    fun get(name: String): DownloadInfo = _map.value[name] ?: DownloadInfo(name)

    /**
     * Replace the entry for [DownloadInfo.name]. If the new state is the
     * default NOT_DOWNLOADED the entry is dropped entirely.
     */
    fun update(info: DownloadInfo) = synchronized(lock) {
        // Works on a copy so the flow receives a new map instance. The lock turns read, copy,
        // assign and file write into one step, so concurrent updates cannot drop each other's
        // entries.
        val next = _map.value.toMutableMap()
        if (info.state == DownloadState.NOT_DOWNLOADED) {
            next.remove(info.name)
        } else {
            next[info.name] = info
        }
        _map.value = next
        persist(next)
    }

    /**
     * The entry is dropped only if DownloadInfo(name) carries the NOT_DOWNLOADED state.
     */
    fun remove(name: String) = update(DownloadInfo(name))

    private fun load(): Map<String, DownloadInfo> {
        if (!file.exists()) return emptyMap()
        return try {
            val root = JSONObject(file.readText())
            val result = HashMap<String, DownloadInfo>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                val obj = root.getJSONObject(name)
                val stateStr = obj.optString("state", DownloadState.NOT_DOWNLOADED.name)
                // An unrecognised state string makes valueOf throw, and the catch below then
                // discards every entry, not just this one.
                val state = DownloadState.valueOf(stateStr)
                    .let { s -> if (s == DownloadState.DOWNLOADING) DownloadState.QUEUED else s }
                val langs = ArrayList<String>()
                obj.optJSONArray("languages")?.let { arr ->
                    for (i in 0 until arr.length()) langs.add(arr.getString(i))
                }
                // Missing numeric fields read as 0, and an absent or empty error string becomes
                // null.
                result[name] = DownloadInfo(
                    name = name,
                    state = state,
                    progressBytes = obj.optLong("progressBytes"),
                    totalBytes = obj.optLong("totalBytes"),
                    languages = langs,
                    error = obj.optString("error").takeIf { it.isNotEmpty() },
                )
            }
            result
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun persist(downloads: Map<String, DownloadInfo>) {
        try {
            val root = JSONObject()
            for ((name, info) in downloads) {
                root.put(
                    name,
                    JSONObject().apply {
                        put("state", info.state.name)
                        put("progressBytes", info.progressBytes)
                        put("totalBytes", info.totalBytes)
                        put("languages", JSONArray(info.languages))
                        info.error?.let { put("error", it) }
                    },
                )
            }
            // The data is written to a sibling .tmp file and then renamed over downloads.json. If
            // the rename fails, the old file is deleted and the rename tried once more. Exceptions
            // are swallowed, so the in-memory map can hold changes the file lacks.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (_: Exception) {
            // best-effort persistence
        }
    }
}
