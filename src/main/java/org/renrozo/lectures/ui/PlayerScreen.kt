/*
 * Shows a lecture's audio controls over its transcript and keeps the two in step. PlayerScreen
 * reads the player's and the app graph's state flows, and effects keyed on the lecture and
 * language load the transcripts into state. pairRows turns the primary and second transcript into
 * rows, and currentIndex, taken from the playback position, marks and follows the current row.
 * SelectableLine turns taps on a line into seeks, word lookups or notes. The dialog, the bookmark
 * sheet and the dictionary sheet open whenever noteSeg, marksOpen or lookupWord is set, and each
 * one clears that value to close.
 */
package org.renrozo.lectures.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.renrozo.lectures.AppGraph
import org.renrozo.lectures.data.TranscriptRepository.Loaded
import org.renrozo.lectures.data.TranscriptRepository.Segment
import org.renrozo.lectures.data.TranscriptRepository.Transcript
import org.renrozo.lectures.download.DownloadWorker
import org.renrozo.lectures.i18n.tr
import org.renrozo.lectures.player.PlayerConnection

/**
 * Audio controls over a following transcript: play/pause, seek bar, speed, transcript language
 * (with an optional second one), font size, bookmarks and line notes, and a dictionary lookup of
 * any word.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PlayerScreen(graph: AppGraph, player: PlayerConnection, lectureName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current by player.current.collectAsState()
    val playing by player.playing.collectAsState()
    val positionMs by player.positionMs.collectAsState()
    val durationMs by player.durationMs.collectAsState()
    val lectures by graph.catalog.lectures.collectAsState()
    val allMarks by graph.bookmarks.all.collectAsState()
    val fontScale by graph.settings.fontScale.collectAsState()
    // Null when the catalog doesn't list this name, for example before it loads; the code below
    // then falls back to on-disk languages and empty lists.
    val lecture = lectures.firstOrNull { it.name == lectureName }
    // The lecture's languages and any stored on disk, in the app's usual order.
    val langs = remember(lecture) {
        // Both sources can list the same code; filtering LANGS below drops duplicates and any code
        // not in LANGS, so lecture languages [ru, en] plus stored [en, fr] become [en, ru, fr].
        val have = lecture?.languages.orEmpty() + graph.transcripts.availableLanguages(lectureName)
        LANGS.filter { it in have }
    }
    // The stored choice when this lecture has it, else its first language.
    var lang by remember(langs) {
        // Keyed on langs, so a new language list resets the choice. With no languages at all, "en"
        // is used so the transcript effect still has a code to ask for.
        mutableStateOf(graph.settings.transcriptLang.takeIf { it in langs } ?: langs.firstOrNull() ?: "en")
    }
    // The original (English) goes with a translation; with English chosen, the first other one.
    val secondLang = if (lang == "en") langs.firstOrNull { it != "en" } else "en".takeIf { it in langs }
    var showBoth by remember { mutableStateOf(graph.settings.showOriginalWithTranslation) }
    var transcript by remember { mutableStateOf<Transcript?>(null) }
    var second by remember { mutableStateOf<Transcript?>(null) }
    // Key of the message shown instead of the transcript; null while it loads or is shown.
    var message by remember { mutableStateOf<String?>(null) }
    var speed by remember { mutableStateOf(graph.settings.playbackSpeed) }
    // The seek bar's value while dragged; the player is only sought on release.
    var dragMs by remember { mutableStateOf<Float?>(null) }
    // These hold State objects rather than delegated values, because they are passed on as holders
    // to AutoScrollReset and PlayerScreenBookmarkRow.
    val autoScroll = remember { mutableStateOf(true) }
    // True only while the follow effect below is animating the list. This tells that scroll apart
    // from one the user makes.
    val programmaticScroll = remember { mutableStateOf(false) }
    val marksOpen = remember { mutableStateOf(false) }
    // What the note dialog saves: the position is the segment's start, its text the snippet.
    var noteSeg by remember { mutableStateOf<Segment?>(null) }
    var noteOnLine by remember { mutableStateOf(false) }
    var noteText by remember { mutableStateOf("") }
    var lookupWord by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Opening the screen loads the lecture (without playing it) unless the player already has it,
    // e.g. after action_play or from the now-playing bar.
    LaunchedEffect(lectureName) {
        if (player.current.value != lectureName) player.playLecture(lectureName, play = false)
    }

    // A stored transcript shows at once and is then rechecked against the server; a language not
    // on disk is fetched.
    LaunchedEffect(lectureName, lang) {
        // Clearing first shows the spinner while the new language loads, instead of the old
        // language's lines. A language change cancels and restarts this block.
        transcript = null
        message = null
        val stored = graph.transcripts.load(lectureName, lang)
        transcript = stored
        // If the check returns null, nothing changes, so the stored copy stays on screen.
        val result = if (stored != null) graph.transcripts.refreshIfChanged(lectureName, lang, graph.api)
            else graph.transcripts.ensureAndLoad(lectureName, lang, graph.api)
        when (result) {
            is Loaded.Shown -> transcript = result.transcript
            Loaded.Withdrawn -> {
                transcript = null
                message = "player_transcript_withdrawn"
                // The other stored languages are rechecked too; with none left the lecture goes.
                DownloadWorker.afterWithdrawal(context, lectureName)
            }
            // The message depends on whether the catalog lists the language: listed but not
            // obtainable gives an offline error, otherwise the lecture simply has no transcript in
            // it.
            Loaded.Unavailable -> message =
                if (lecture?.languages?.contains(lang) == true) "player_lang_offline_err" else "player_no_transcript"
            null -> {}
        }
    }
    // Runs again when the second language changes or the toggle flips. Any result other than Shown
    // leaves second null, and the rows then show only the primary text.
    LaunchedEffect(lectureName, secondLang, showBoth) {
        second = null
        if (showBoth && secondLang != null) {
            second = graph.transcripts.load(lectureName, secondLang)
                ?: (graph.transcripts.ensureAndLoad(lectureName, secondLang, graph.api) as? Loaded.Shown)?.transcript
        }
    }

    // When the player holds another lecture, its position would be meaningless here, so the screen
    // shows 0.
    val shownMs = if (current == lectureName) positionMs else 0L
    // For example 83,500 ms asks for the line at 83.5 s. The result is -1 with no transcript, and
    // the follow effect skips -1.
    val currentIndex = transcript?.indexAt(shownMs / 1000.0) ?: -1
    // Rebuilt only when either transcript changes, not on every position tick.
    val rows = remember(transcript, second) { pairRows(transcript, second) }

    // Follows the current line until the user scrolls the list.
    LaunchedEffect(currentIndex, autoScroll.value) {
        // Restarts on each new line. If the user scrolls during the animation, autoScroll turns
        // off and the next restart does nothing.
        if (autoScroll.value && currentIndex >= 0) {
            programmaticScroll.value = true
            try {
                listState.animateScrollToItem(currentIndex)
            } finally {
                // Reset in finally, because a newer line cancels the running animation and the
                // flag must not stay true.
                programmaticScroll.value = false
            }
        }
    }
    LaunchedEffect(listState) {
        // Each change of isScrollInProgress passes through FilteredFlow to AutoScrollReset, which
        // holds both flags.
        FilteredFlow(snapshotFlow { listState.isScrollInProgress })
            .collect(AutoScrollReset(programmaticScroll, autoScroll))
    }

    // Recomputed whenever any bookmark in the app changes, since allMarks is the only key;
    // forLecture then picks this lecture's marks.
    val marks = remember(allMarks) { graph.bookmarks.forLecture(lectureName) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(lectureName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("action_back"))
                }
            },
            actions = {
                TextButton(onClick = { marksOpen.value = true }) {
                    // The count comes from marks, so it updates when a bookmark is added.
                    Text(tr("player_marks_n", "n" to marks.size.toString()))
                }
                IconButton(onClick = {
                    val posSec = shownMs / 1000.0
                    noteSeg = Segment(transcript?.segments?.getOrNull(currentIndex)?.text.orEmpty(), posSec, posSec)
                    noteOnLine = false
                    noteText = ""
                }) {
                    // The bookmark's segment starts and ends at the current position. Its text is
                    // the current line's, or empty when no line is current (index -1).
                    Icon(Icons.Default.Add, contentDescription = tr("player_add_bookmark"))
                }
            },
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The constraints give maxWidth, which the two-column choice uses.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val shown = transcript
                val msg = message
                when {
                    // Keyed on transcript, so a stored transcript shows even while a message is
                    // pending, and the spinner shows only when both are null.
                    shown != null -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        // The item content is built once per list composition and called for each
                        // index by items below.
                        val item = TranscriptListItemContent(
                            rows,
                            currentIndex,
                            onSeekTo = { seg ->
                                player.seekTo((seg.startSec * 1000).toLong())
                                autoScroll.value = true
                            },
                            onAddNote = { seg ->
                                noteSeg = seg
                                noteOnLine = true
                                noteText = ""
                            },
                            // Side by side only where there is room for two columns.
                            twoColumns = maxWidth >= 600.dp,
                            primaryIsEnglish = lang == "en",
                            fontScale = fontScale,
                            timed = shown.hasTiming,
                            onLookupWord = { lookupWord = it },
                        )
                        // Rows are keyed by index, so a row keeps its identity only while rows
                        // stays in the same order.
                        items(
                            rows.size,
                            key = TranscriptListKey({ i, _ -> i }, rows),
                            contentType = TranscriptListContentType(rows),
                        ) { i -> item(this, i) }
                    }
                    msg != null -> Text(
                        tr(msg),
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }

            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                // While the thumb is dragged, it shows dragMs rather than playback. The seek
                // happens once, on release.
                Slider(
                    value = dragMs ?: shownMs.toFloat(),
                    onValueChange = { dragMs = it },
                    onValueChangeFinished = {
                        dragMs?.let { player.seekTo(it.toLong()) }
                        dragMs = null
                    },
                    valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(formatTime(shownMs), style = MaterialTheme.typography.bodySmall)
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        IconButton(onClick = {
                            when {
                                // A different loaded lecture is replaced and played, instead of
                                // resuming that one.
                                current != lectureName -> player.playLecture(lectureName)
                                playing -> player.pause()
                                else -> player.play()
                            }
                        }) {
                            // The icon set has no pause glyph.
                            if (playing && current == lectureName) Text("❚❚")
                            else Icon(Icons.Default.PlayArrow, contentDescription = tr("action_play"))
                        }
                    }
                    Text(formatTime(durationMs), style = MaterialTheme.typography.bodySmall)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    TextButton(onClick = {
                        player.setSpeed(SPEEDS.firstOrNull { it > speed } ?: SPEEDS.first())
                        speed = graph.settings.playbackSpeed
                    }) { Text("$speed×") }
                    langs.forEach { l ->
                        FilterChip(
                            selected = l == lang,
                            onClick = {
                                graph.settings.transcriptLang = l
                                lang = l
                            },
                            label = { Text(l.uppercase()) },
                        )
                    }
                    if (secondLang != null) {
                        FilterChip(
                            selected = showBoth,
                            onClick = {
                                showBoth = !showBoth
                                graph.settings.showOriginalWithTranslation = showBoth
                            },
                            label = { Text(tr("player_show_plus", "lang" to secondLang.uppercase())) },
                        )
                    }
                    // Steps of 0.1. Any limit on the scale is left to setFontScale.
                    TextButton(onClick = { graph.settings.setFontScale(fontScale - 0.1f) }) {
                        Text(tr("player_font_smaller"))
                    }
                    TextButton(onClick = { graph.settings.setFontScale(fontScale + 0.1f) }) {
                        Text(tr("player_font_bigger"))
                    }
                    // Appears only after the user has scrolled away from the current line.
                    if (!autoScroll.value) {
                        TextButton(onClick = { autoScroll.value = true }) { Text(tr("player_follow_audio")) }
                    }
                }
            }
        }
    }

    // Bookmark (at the current position) or line note: saved here, then on the server.
    noteSeg?.let { seg ->
        AlertDialog(
            onDismissRequest = { noteSeg = null },
            title = {
                Text(
                    if (noteOnLine) tr("sel_add_note")
                    else tr("player_bookmark_at", "t" to formatTime((seg.startSec * 1000).toLong())),
                )
            },
            text = {
                OutlinedTextField(
                    value = noteText,
                    onValueChange = { noteText = it },
                    label = { Text(tr("player_note_optional")) },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val bm = graph.bookmarks.add(lectureName, seg.startSec, noteText.trim(), seg.text, lang)
                    val langState = mutableStateOf(lang)
                    val noteState = mutableStateOf(noteText)
                    scope.launch { saveBookmarkToServer(graph, lectureName, seg, bm, langState, noteState) }
                    noteSeg = null
                }) { Text(tr("common_save")) }
            },
            dismissButton = { TextButton(onClick = { noteSeg = null }) { Text(tr("common_cancel")) } },
        )
    }

    if (marksOpen.value) {
        ModalBottomSheet(onDismissRequest = { marksOpen.value = false }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                Text(tr("player_bookmarks"), style = MaterialTheme.typography.titleLarge)
                if (marks.isEmpty()) {
                    Text(
                        tr("player_no_bookmarks"),
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    LazyColumn {
                        // Built once and called for every index of marks. It gets the player and
                        // both flags along with the marks.
                        val row = PlayerScreenBookmarkRow(marks, player, autoScroll, marksOpen, graph)
                        items(marks.size) { i -> row(this, i) }
                    }
                }
            }
        }
    }

    // The lookup gets the current position in seconds. Dismissing the sheet clears lookupWord,
    // which closes it.
    lookupWord?.let { word ->
        DictionarySheet(graph, lectureName, word, lang, shownMs / 1000.0) { lookupWord = null }
    }
}

/**
 * One line of transcript text: a tap seeks (when [isPrimary]), a double tap looks up the word
 * under it, and a long press offers a note on the line or a lookup of the pressed word.
 */
@Composable
internal fun SelectableLine(
    text: String,
    style: TextStyle,
    color: Color,
    isPrimary: Boolean,
    onSeekTo: () -> Unit,
    onLookupWord: (String) -> Unit,
    onAddNote: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture detector lives across recompositions, so it reads the latest values through
    // these.
    val current by rememberUpdatedState(text)
    val seekable by rememberUpdatedState(isPrimary)
    val seek by rememberUpdatedState(onSeekTo)
    val lookup by rememberUpdatedState(onLookupWord)
    // Null until the first layout, so until then wordAt returns an empty string and a double tap
    // does nothing.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The long-pressed word; the menu is open while it is non-null.
    var pressed by remember { mutableStateOf<String?>(null) }
    // Maps the touch point to a character offset in the laid-out text, then widens it to the word.
    // This uses the latest text, not the text at first composition.
    fun wordAt(pos: Offset): String = layout?.let { wordAround(current, it.getOffsetForPosition(pos)) }.orEmpty()

    Box(modifier) {
        Text(
            text,
            modifier = Modifier.pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so these lambdas read the updated holders
                // above. onAddNote isn't wrapped because only the menu, which recomposes, calls
                // it.
                detectTapGestures(
                    onTap = { if (seekable) seek() },
                    onDoubleTap = { pos -> wordAt(pos).takeIf { it.isNotEmpty() }?.let(lookup) },
                    onLongPress = { pos -> pressed = wordAt(pos) },
                )
            },
            color = color,
            style = style,
            onTextLayout = { layout = it },
        )
        DropdownMenu(expanded = pressed != null, onDismissRequest = { pressed = null }) {
            Text(
                tr("sel_selected_range"),
                modifier = Modifier.padding(horizontal = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            DropdownMenuItem(text = { Text(tr("sel_add_note")) }, onClick = {
                pressed = null
                onAddNote()
            })
            // pressed is copied before it is cleared, because clearing it closes the menu.
            DropdownMenuItem(text = { Text(tr("sel_lookup")) }, onClick = {
                val word = pressed
                pressed = null
                if (!word.isNullOrEmpty()) onLookupWord(word)
            })
        }
    }
}

/** m:ss, or h:mm:ss from an hour on. */
internal fun formatTime(ms: Long): String {
    // Negative input shows as 0:00. For example 65,000 ms gives 1:05, and 3,725,000 ms gives s =
    // 3725, so 1:02:05.
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * This order sets both the language chip order and the fallback first language.
 */
private val LANGS = listOf("en", "ru", "de", "fr")
/**
 * Must stay ascending: the speed button takes the first value above the current one and wraps to
 * the first.
 */
private val SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/** The word (letters, digits, apostrophes) around character [i] of [text]; empty between words. */
private fun wordAround(text: String, i: Int): String {
    fun inWord(c: Char) = c.isLetterOrDigit() || c == '\''
    // Offsets past either end are clamped. An offset at a word's end still takes that word: in
    // "it's here", offset 4 gives "it's".
    var start = i.coerceIn(0, text.length)
    var end = start
    // Steps back while the character before start is part of a word, and forward from end
    // likewise. In "x  y", offset 2 has spaces on both sides and gives an empty string.
    while (start > 0 && inWord(text[start - 1])) start--
    while (end < text.length && inWord(text[end])) end++
    return text.substring(start, end)
}

/**
 * A row per line of [primary]; the second language's lines that start within a row's time span
 * (from its start to the next row's) go under it. Untimed transcripts pair line by line.
 */
private fun pairRows(primary: Transcript?, second: Transcript?): List<TranscriptRow> {
    val segs = primary?.segments ?: return emptyList()
    // Without a second transcript, every row has a null secondary.
    if (second == null) return segs.map { TranscriptRow(it, null) }
    // If either side lacks timing, rows pair by position, and primary lines past the end of second
    // get null.
    if (!primary.hasTiming || !second.hasTiming) return segs.mapIndexed { i, s -> TranscriptRow(s, second.segments.getOrNull(i)?.text) }
    return segs.mapIndexed { i, s ->
        val from = if (i == 0) Double.NEGATIVE_INFINITY else s.startSec
        val to = segs.getOrNull(i + 1)?.startSec ?: Double.POSITIVE_INFINITY
        val text = second.segments.filter { it.startSec >= from && it.startSec < to }.joinToString(" ") { it.text }
        // A span with no second-language line gives null, not an empty string, matching
        // TranscriptRow's meaning of null.
        TranscriptRow(s, text.ifEmpty { null })
    }
}
