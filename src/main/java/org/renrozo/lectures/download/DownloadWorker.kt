/*
 * Runs a WorkManager job that fetches one lecture's audio and requested transcripts into the
 * lecture's directory, keeping the shared download store in step at every stage. doWork marks the
 * entry DOWNLOADING and streams the audio, writing progress back to the store. It then fetches or
 * re-checks each transcript language, and ends by writing DONE, removing a withdrawn lecture, or
 * setting QUEUED or FAILED depending on the exception. The companion's enqueue writes QUEUED
 * before scheduling unique work named after the lecture, and cancel, cancelAll and deleteLecture
 * cancel that same name and drop store entries. afterWithdrawal re-settles stored transcripts and
 * either deletes the lecture or narrows its language list.
 */
package org.renrozo.lectures.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.renrozo.lectures.App
import org.renrozo.lectures.data.DownloadInfo
import org.renrozo.lectures.data.DownloadState
import org.renrozo.lectures.net.Api

/**
 * Downloads one lecture in full (audio + every requested transcript language).
 */
class DownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Steps run in a fixed order: audio first, then transcripts, then the final store state, so a
     * failure in the audio step skips every transcript.
     */
    override suspend fun doWork(): Result {
        val graph = App.graph(applicationContext)
        // Without a lecture name the job fails at once and leaves the store untouched, and a
        // missing language array means English only.
        val lectureName = inputData.getString(KEY_NAME) ?: return Result.failure()
        val languages = inputData.getStringArray(KEY_LANGS)?.toList() ?: listOf("en")
        val store = graph.downloads
        val api = graph.api
        val downloader = Downloader(api.client)
        val dir = graph.lectureDir(lectureName)

        dir.mkdirs()
        // Clearing error here means a retried run no longer shows the previous attempt's message
        // while it works.
        store.update(store.get(lectureName).copy(name = lectureName, state = DownloadState.DOWNLOADING, error = null))

        try {
            // --- audio ---
            val audio = File(dir, "audio.mp3")
            // An audio file left from an earlier run is not fetched again, but it is still
            // validated below.
            if (!audio.exists()) {
                // Each progress callback rewrites the entry with the latest byte counts, which
                // DownloadEstimates reads for the remaining size. The last lambda lets the
                // downloader see when WorkManager has stopped this worker.
                downloader.download(api.audioUrl(lectureName), audio, { got, total ->
                    store.update(store.get(lectureName).copy(
                        state = DownloadState.DOWNLOADING, totalBytes = total, progressBytes = got,
                    ))
                }, { isStopped })
            }
            downloader.validateMp3(audio)

            // --- transcripts ---
            val saved = mutableListOf<String>()
            val refresh = TranscriptRefresh(api.client)
            var withdrawn = 0
            for (lang in languages) {
                val out = graph.transcripts.transcriptFile(lectureName, lang)
                // An existing transcript counts as saved unless the server now reports it
                // withdrawn, and it is never downloaded again.
                if (out.exists()) {
                    // Already stored: re-check it against the server.
                    if (refresh.refresh(api.transcriptUrl(lectureName, lang), out) ==
                        TranscriptRefresh.Outcome.WITHDRAWN) {
                        withdrawn++
                    } else {
                        saved += lang
                    }
                    continue
                }
                // Failures are settled per language so one bad language does not abort the others,
                // and only an ApiException escapes to the outer handler.
                try {
                    downloader.download(api.transcriptUrl(lectureName, lang), out)
                    downloader.validateTranscript(out)
                    saved += lang
                } catch (w: Downloader.WithdrawnException) {
                    withdrawn++
                    out.delete()
                } catch (v: Downloader.ValidationException) {
                    out.delete() // skip this language
                } catch (e: Api.ApiException) {
                    throw e // auth failure: let the outer catch report it
                } catch (e: Exception) {
                    out.delete() // drop a possibly truncated transcript
                }
            }
            if (saved.isEmpty() && withdrawn > 0) {
                // The server no longer holds the lecture in any language we asked
                // for: it was withdrawn. Remove everything and report success.
                dir.deleteRecursively()
                store.remove(lectureName)
                return Result.success()
            }
            // With nothing saved and nothing withdrawn, this exception is caught by the
            // ValidationException handler below, which marks the entry FAILED.
            if (saved.isEmpty()) {
                throw Downloader.ValidationException("no transcript available in any requested language")
            }

            // The entry is rebuilt rather than copied, so fields not given here take
            // DownloadInfo's defaults. Both sizes are the finished audio file's length, and
            // languages lists only those that were kept.
            store.update(DownloadInfo(
                name = lectureName,
                state = DownloadState.DONE,
                totalBytes = audio.length(),
                progressBytes = audio.length(),
                languages = saved,
            ))
            return Result.success()
        } catch (e: InterruptedException) {
            // Interrupted: requeue and let WorkManager retry. Stopped by cancel or cancelAll, the
            // entry they removed stays removed.
            if (stopReason == WorkInfo.STOP_REASON_CANCELLED_BY_APP) store.remove(lectureName)
            else store.update(store.get(lectureName).copy(state = DownloadState.QUEUED))
            return Result.retry()
        } catch (e: Api.ApiException) {
            // Any ApiException, whether from the audio or a transcript, ends the job with a fixed
            // session message and no retry.
            store.update(store.get(lectureName).copy(state = DownloadState.FAILED, error = "Session expired — log in again"))
            return Result.failure()
        } catch (e: Downloader.ValidationException) {
            store.update(store.get(lectureName).copy(state = DownloadState.FAILED, error = e.message))
            return Result.failure()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so attempts 0 to 4 are retried and the sixth run to
            // reach this point fails. While the entry is QUEUED, the error message stays visible.
            if (runAttemptCount < MAX_RETRIES) {
                store.update(store.get(lectureName).copy(state = DownloadState.QUEUED, error = e.message))
                return Result.retry()
            }
            store.update(store.get(lectureName).copy(state = DownloadState.FAILED, error = e.message))
            return Result.failure()
        }
    }

    companion object {
        private const val KEY_NAME = "lecture_name"
        private const val KEY_LANGS = "languages"
        private const val MAX_RETRIES = 5

        /**
         * The store is set to QUEUED with the new language list before scheduling, even if KEEP
         * then ignores this request because unique work for the lecture already exists. A job that
         * is already scheduled keeps the languages in its own input data.
         */
        fun enqueue(context: Context, lectureName: String, languages: List<String>, wifiOnly: Boolean) {
            val graph = App.graph(context)
            graph.downloads.update(graph.downloads.get(lectureName).copy(
                name = lectureName, state = DownloadState.QUEUED, languages = languages, error = null,
            ))
            val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_NAME, lectureName)
                        .putStringArray(KEY_LANGS, languages.toTypedArray())
                        .build()
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
                        )
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "download:$lectureName", ExistingWorkPolicy.KEEP, request
            )
        }

        /**
         * Finished downloads keep their store entry, so cancelling never forgets a completed
         * lecture.
         */
        fun cancel(context: Context, lectureName: String) {
            WorkManager.getInstance(context).cancelUniqueWork("download:$lectureName")
            val graph = App.graph(context)
            if (graph.downloads.get(lectureName).state != DownloadState.DONE) {
                graph.downloads.remove(lectureName)
            }
        }

        /** Enqueue many downloads with the same constraints. */
        fun enqueueAll(
            context: Context,
            lectureNames: List<String>,
            languagesFor: (String) -> List<String>,
            wifiOnly: Boolean,
        ) {
            for (name in lectureNames) {
                enqueue(context, name, languagesFor(name), wifiOnly)
            }
        }

        /** Cancel every queued or in-flight download. */
        fun cancelAll(context: Context) {
            val graph = App.graph(context)
            val wm = WorkManager.getInstance(context)
            // Only entries still QUEUED or DOWNLOADING are cancelled and removed, and DONE and
            // FAILED ones are left as they are.
            for ((name, info) in graph.downloads.map.value) {
                if (info.state == DownloadState.QUEUED || info.state == DownloadState.DOWNLOADING) {
                    wm.cancelUniqueWork("download:$name")
                    graph.downloads.remove(name)
                }
            }
        }

        /**
         * Settles a lecture's transcripts against the server. Deletes the lecture
         * outright if nothing survived; otherwise, for a done lecture, corrects the
         * stored language list. Returns the surviving languages.
         */
        suspend fun afterWithdrawal(context: Context, lectureName: String): List<String> =
            withContext(Dispatchers.IO) {
            val graph = App.graph(context)
            val withdrawal = LectureWithdrawal(TranscriptRefresh(graph.api.client))
            // settle is given a URL builder per language and returns the languages whose
            // transcripts remain.
            val surviving = withdrawal.settle(graph.lectureDir(lectureName)) { lang ->
                graph.api.transcriptUrl(lectureName, lang)
            }
            if (surviving.isEmpty()) {
                deleteLecture(context, lectureName)
            } else {
                val current = graph.downloads.get(lectureName)
                // A lecture that is not DONE is not rewritten here, and its worker records its own
                // language list when it finishes.
                if (current.state == DownloadState.DONE) {
                    graph.downloads.update(current.copy(languages = surviving))
                }
            }
            return@withContext surviving
        }

        fun deleteLecture(context: Context, lectureName: String) {
            // Cancelling first stops a running worker before its directory and store entry go.
            // Because cancel keeps a DONE entry, the remove below is what clears finished
            // lectures.
            cancel(context, lectureName)
            App.graph(context).lectureDir(lectureName).deleteRecursively()
            App.graph(context).downloads.remove(lectureName)
        }
    }
}
