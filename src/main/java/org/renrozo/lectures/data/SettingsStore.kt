package org.renrozo.lectures.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.renrozo.lectures.i18n.AppLang

/**
 * Persisted app preferences backed by SharedPreferences:
 *
 *  - UI language (i18n.AppLang) — explicit override of the system locale.
 *  - Base URL — configurable catalog host. Surrounding whitespace and trailing slashes trimmed.
 *  - Download preferences (Wi-Fi only).
 *  - Font scale and playback settings.
 *  - Catalog filter / langFilter / notedOnly + sort — so the user's last view is restored
 *    on relaunch.
 */
class SettingsStore(context: Context) {

    /**
     * This is a separate file from the "positions" prefs used by PositionStore, so the two sets of
     * keys never mix.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // ── UI language ────────────────────────────────────────────────────────────
    private val _appLang = MutableStateFlow(
        prefs.getString(KEY_APP_LANG, null)?.let { AppLang.from(it) } ?: AppLang.fromSystem()
    )
    /** Live UI language (system default when none is stored). */
    val appLang: StateFlow<AppLang> = _appLang
    fun setAppLang(lang: AppLang) {
        // Stores the code, which AppLang.from reads back on the next launch. The flow updates
        // right away while apply() writes to disk in the background.
        prefs.edit().putString(KEY_APP_LANG, lang.code).apply()
        _appLang.value = lang
    }

    // ── Base URL ───────────────────────────────────────────────────────────────
    /** The catalog host. Defaults to [DEFAULT_BASE_URL]. Trailing slashes are stripped. */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) {
            val clean = value.trim().trimEnd('/')
            prefs.edit().putString(KEY_BASE_URL, clean).apply()
        }

    // ── Download preferences ───────────────────────────────────────────────────
    /** Whether downloads are limited to Wi-Fi. */
    var wifiOnlyDownloads: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, true)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY, value).apply()

    // ── Font scale ─────────────────────────────────────────────────────────────
    private val _fontScale = MutableStateFlow(prefs.getFloat(KEY_FONT_SCALE, 1.0f))
    /** Font-size multiplier (0.7 – 1.8). */
    val fontScale: StateFlow<Float> = _fontScale
    fun setFontScale(value: Float) {
        // The clamped value goes to both storage and the flow, so they always match; 2.5 becomes
        // 1.8 and 0.5 becomes 0.7.
        val clamped = value.coerceIn(0.7f, 1.8f)
        prefs.edit().putFloat(KEY_FONT_SCALE, clamped).apply()
        _fontScale.value = clamped
    }

    // ── Playback ───────────────────────────────────────────────────────────────
    var playbackSpeed: Float
        get() = prefs.getFloat(KEY_SPEED, 1.0f)
        set(value) = prefs.edit().putFloat(KEY_SPEED, value.coerceIn(0.5f, 2.0f)).apply()

    var transcriptLang: String
        get() = prefs.getString(KEY_TR_LANG, "en") ?: "en"
        set(value) = prefs.edit().putString(KEY_TR_LANG, value).apply()

    var showOriginalWithTranslation: Boolean
        get() = prefs.getBoolean(KEY_SHOW_BOTH, false)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_BOTH, value).apply()

    // ── Catalog view state ─────────────────────────────────────────────────────
    var catalogFilter: String
        get() = prefs.getString(KEY_CAT_FILTER, "all") ?: "all"
        set(value) = prefs.edit().putString(KEY_CAT_FILTER, value).apply()
    /**
     * Returns an empty string rather than null when nothing has been saved.
     */
    var catalogLangFilter: String
        get() = prefs.getString(KEY_CAT_LANG, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CAT_LANG, value).apply()
    var catalogNotedOnly: Boolean
        get() = prefs.getBoolean(KEY_CAT_NOTED, false)
        set(value) = prefs.edit().putBoolean(KEY_CAT_NOTED, value).apply()
    var catalogSort: String
        get() = prefs.getString(KEY_CAT_SORT, "recent") ?: "recent"
        set(value) = prefs.edit().putString(KEY_CAT_SORT, value).apply()

    /**
     * These key strings are the names stored on disk; renaming one sends existing users back to
     * that setting's default.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://lectures.example"
        private const val KEY_APP_LANG = "app_lang"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_WIFI_ONLY = "wifi_only"
        private const val KEY_SPEED = "playback_speed"
        private const val KEY_TR_LANG = "transcript_lang"
        private const val KEY_SHOW_BOTH = "show_both_langs"
        private const val KEY_CAT_FILTER = "catalog_filter"
        private const val KEY_CAT_LANG = "catalog_lang_filter"
        private const val KEY_CAT_NOTED = "catalog_noted_only"
        private const val KEY_CAT_SORT = "catalog_sort"
        private const val KEY_FONT_SCALE = "font_scale"
    }
}
