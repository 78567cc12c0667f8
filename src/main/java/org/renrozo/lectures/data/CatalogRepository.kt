package org.renrozo.lectures.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.renrozo.lectures.net.Api

/**
 * Local-first catalog. Holds the last good catalog JSON on disk; refresh() fetches from the
 * server and emits a fresh list only on a successful response. lastError holds the message of
 * the last failed refresh.
 */
class CatalogRepository(
    context: Context,
    private val api: Api,
) {
    private val cacheFile = File(context.filesDir, "catalog.json")

    private val _lectures = MutableStateFlow<List<Lecture>>(emptyList())
    val lectures: StateFlow<List<Lecture>> = _lectures

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    /** Load whatever is on disk; an unreadable cache is ignored. */
    suspend fun loadCached() = withContext(Dispatchers.IO) {
        if (cacheFile.exists()) {
            runCatching { parse(cacheFile.readText()) }.onSuccess { _lectures.value = it }
        }
    }

    /** Try to fetch a fresh catalog from the server. Returns true on success. */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        try {
            val raw = api.fetchCatalogJson()
            // Parsing before anything is written means a malformed response never replaces the
            // last good cache.
            val lectures = parse(raw)   // throws if the JSON is malformed
            // Write to a temp file and rename it so a crash mid-write never leaves a truncated
            // catalog.json; if rename fails, delete the old file and retry.
            val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
            tmp.writeText(raw)
            if (!tmp.renameTo(cacheFile)) { cacheFile.delete(); tmp.renameTo(cacheFile) }
            _lectures.value = lectures
            _lastError.value = null
            true
        } catch (e: Exception) {
            // A null message falls back to fixed text, so lastError is always non-null after a
            // failed refresh.
            _lastError.value = e.message ?: "refresh failed"
            false
        }
    }

    fun byName(name: String): Lecture? = _lectures.value.firstOrNull { it.name == name }

    companion object {
        private val LANGS = listOf("en", "ru", "de", "fr")

        /**
         * Parse the server's language-keyed catalog into one Lecture per name.
         * Format: { "en": {"<name>": {...}}, "ru": {...}, ... } — may also be wrapped in {"data": ...}.
         */
        fun parse(raw: String): List<Lecture> {
            var root = JSONObject(raw)
            // Unwrap an optional {"data": ...} envelope so both formats parse the same.
            root.optJSONObject("data")?.let { root = it }

            val langsByName = HashMap<String, MutableSet<String>>()
            val metaByName = HashMap<String, JSONObject>()
            for (lang in LANGS) {
                // Languages outside LANGS are ignored.
                val langObj = root.optJSONObject(lang) ?: continue
                val keys = langObj.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    langsByName.getOrPut(name) { mutableSetOf() }.add(lang)
                    // Metadata from "en" always wins; otherwise the first language in LANGS order
                    // keeps it, e.g. a name only in "ru" and "de" takes its fields from "ru".
                    if (lang == "en" || !metaByName.containsKey(name)) {
                        metaByName[name] = langObj.optJSONObject(name) ?: JSONObject()
                    }
                }
            }
            return langsByName.keys.map { name ->
                val obj = metaByName[name] ?: JSONObject()
                Lecture(
                    name = name,
                    date = obj.optString("lecture_date", ""),
                    durationSec = obj.optDouble("duration_sec", 0.0).let { if (it.isNaN()) 0.0 else it },
                    search = obj.optString("search", ""),
                    qualitySource = obj.optDouble("quality_source").takeIf { !it.isNaN() },
                    qualityAlign = obj.optDouble("quality_align").takeIf { !it.isNaN() },
                    languages = langsByName[name] ?: setOf("en"),
                )
            }.sortedBy { it.name }
        }
    }
}
