/*
 * Checks the notebook screen and the settings screen through MainActivity. Files are seeded in the
 * app's files folder before launch, and the stores are read afresh afterwards to confirm what was
 * saved.
 */
package org.renrozo.lectures

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renrozo.lectures.data.NotebookStore
import org.renrozo.lectures.data.SettingsStore
import org.renrozo.lectures.i18n.AppLang
import org.renrozo.lectures.ui.formatTime
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotebookSettingsTest : AppJobs() {
    @Test fun notebook() {
        // Two entries; mare has the larger created value and is expected above lux.
        File(ctx.filesDir, "notebook.json").writeText("""[
            {"id":"1","term":"lux","def":"light","dict":"wikt","lecture":"71-0312 On Light","tc":65,"created":1},
            {"id":"2","term":"mare","def":"sea","dict":"wikt","lecture":"72-0519 Rivers and Seas","tc":5,"created":2}]""")
        launch(signedIn = true); tap(hasContentDescription("Notebook"))
        // tc is in seconds: 65 is shown as formatTime(65_000) after the lecture name.
        see("light"); see("71-0312 On Light · ${formatTime(65_000)}")
        val y = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("mare") < y("lux"))
        // The first Delete belongs to the top row, mare.
        tap("Delete"); gone("mare")
        // A fresh store reads the file as the app does after a restart.
        assertEquals(listOf("lux"), NotebookStore(ctx).all.value.map { it.term })
        tap("Delete"); see("No terms yet")
    }

    @Test fun settings() {
        // A downloaded file, so Delete all downloads is enabled.
        File(ctx.filesDir, "lectures/x/a.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1000)) }
        launch(signedIn = true, url = "$base/old"); tap(hasContentDescription("Settings"))
        // The first toggleable node is the switch that the store later reads as Wi-Fi only off.
        tap(isToggleable(), scroll = true)
        tap(hasText("Delete all downloads") and isEnabled(), scroll = true); tap("Delete")
        until { !File(ctx.filesDir, "lectures").exists() }
        type("Base URL", "$base//"); tap(hasText("Save URL"), scroll = true)
        tap(hasText("English  ▾"), scroll = true); tap("Deutsch"); see("Einstellungen")
        tap(hasText("Abmelden"), scroll = true); see("Login-E-Mail senden"); hit("/api/auth/logout session_id=s0")
        SettingsStore(ctx).run {
            // "$base//" was saved, yet baseUrl equals base, so the trailing slashes are trimmed.
            assertEquals(AppLang.DE, appLang.value); assertFalse(wifiOnlyDownloads); assertEquals(base, baseUrl)
        }
    }
}
