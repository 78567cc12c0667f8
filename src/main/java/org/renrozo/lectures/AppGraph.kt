/*
 * Holds the app's shared stores, repositories and network client, and creates each one lazily on
 * first access, then reuses it. Api is built from the same SettingsStore and SessionStore that the
 * graph exposes, and CatalogRepository is built from that Api. So the first read of catalog also
 * creates api, settings and session. lectureDir maps a lecture name to a folder under the app's
 * private files directory.
 */
package org.renrozo.lectures

import android.content.Context

import java.io.File

import kotlin.text.Regex

import org.renrozo.lectures.auth.SessionStore
import org.renrozo.lectures.data.BookmarksStore
import org.renrozo.lectures.data.CatalogRepository
import org.renrozo.lectures.data.DownloadStore
import org.renrozo.lectures.data.NotebookStore
import org.renrozo.lectures.data.PositionStore
import org.renrozo.lectures.data.SettingsStore
import org.renrozo.lectures.data.TranscriptRepository
import org.renrozo.lectures.net.Api

/**
 * Hand-wired dependency container (no DI framework).
 */
class AppGraph(private val context: Context) {

    val settings: SettingsStore by lazy { SettingsStore(context) }
    val session: SessionStore by lazy { SessionStore(context) }
    val api: Api by lazy { Api(settings, session) }
    val downloads: DownloadStore by lazy { DownloadStore(context) }
    val catalog: CatalogRepository by lazy { CatalogRepository(context, api) }
    val positions: PositionStore by lazy { PositionStore(context) }
    val transcripts: TranscriptRepository by lazy { TranscriptRepository(context) }
    val bookmarks: BookmarksStore by lazy { BookmarksStore(context) }
    val notebook: NotebookStore by lazy { NotebookStore(context) }

    /**
     * Example: the name "a/b:c" gives filesDir/lectures/a_b_c. The folder itself is not created
     * here.
     */
    fun lectureDir(name: String): File =
        File(File(context.filesDir, "lectures"), sanitizeDirName(name))

    companion object {
        // Replaces characters that are not allowed in file names with '_'.
        fun sanitizeDirName(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }
}
