package org.renrozo.lectures

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric, which is the app's host here. It does the phone's part and no
 * more: stored settings (the server URL), the manifest's startup provider, a Wi-Fi network, audio
 * output and decoders (DeviceAudio), a phone-sized screen, the device's storage kept in a folder
 * between runs, time passing; then it launches the real
 * MainActivity and reads commands, one a line, from a file that may still grow, until `quit`:
 * tap TEXT | hold TEXT | double TEXT | swipe TEXT | toggle TEXT | type LABEL TEXT | net wifi|mobile |
 * back | link URL | wait TEXT | screen | shot FILE | restart | quit. hold is a long press on the node
 * of that text, double a double tap on its first word, swipe a drag down on it, toggle a click on
 * the switch in its row; net changes the network as a phone does; back is the phone's Back key.
 * A first command `link URL` launches the app by that link.
 *
 * mvn -B -q test -Dtest=AppStart -Dstart.commands=FILE [-Dstart.url=URL] [-Dstart.state=DIR]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [DeviceAudio.Track::class, DeviceAudio.Codec::class, DeviceAudio.Clock::class])
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val state = File(System.getProperty("start.state") ?: "device")
    private var activity: ActivityController<MainActivity>? = null

    @Test fun run() {
        val commands = File(System.getProperty("start.commands") ?: return)
        // The device's storage: what an earlier run left.
        copy(File(state, "files"), context.filesDir)
        copy(File(state, "shared_prefs"), File(context.dataDir, "shared_prefs"))
        System.getProperty("start.url")?.let { Device.storedPrefs(context, "settings", "base_url" to it) }
        Device.startProviders(context)
        Device.network(context, wifi = true)
        DeviceAudio.install()
        compose.mainClock.autoAdvance = false

        var done = 0
        while (true) {
            val lines = if (commands.exists()) commands.readLines() else emptyList()
            if (lines.size <= done) { tick(); continue }
            val line = lines[done++].trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (cmd == "quit") break
            if (activity == null) launch(if (cmd == "link") arg else null)
            else if (cmd == "link") activity!!.newIntent(view(arg))
            runCatching { command(cmd, arg) }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
            save()
        }
        activity?.pause()?.stop()?.destroy()
        save()
    }

    private fun command(cmd: String, arg: String) {
        when (cmd) {
            "tap" -> shown(arg).performClick()
            "hold" -> shown(arg).performTouchInput { longClick() }
            "double" -> shown(arg).performTouchInput { doubleClick(Offset(4f, 4f)) }
            "swipe" -> shown(arg).performTouchInput { swipeDown() }
            "toggle" -> {
                // The switch whose touch area spans the text's height.
                val row = shown(arg).fetchSemanticsNode().boundsInRoot
                val switches = compose.onAllNodes(isToggleable())
                switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }].performClick()
            }
            "net" -> Device.network(context, wifi = arg == "wifi")
            "type" -> {
                // LABEL may hold spaces: the shortest leading words that name a text field win.
                val words = arg.split(" ")
                val i = (1 until words.size).first { fields(words.take(it).joinToString(" ")).isNotEmpty() }
                compose.onNode(hasSetTextAction() and hasText(words.take(i).joinToString(" ")))
                    .performTextReplacement(words.drop(i).joinToString(" "))
            }
            "back" -> Espresso.pressBackUnconditionally() // the key goes to the window on top, as on a phone
            "link" -> Unit
            "wait" -> {
                val deadline = System.currentTimeMillis() + 30_000
                while (!texts().any { it.contains(arg) }) {
                    check(System.currentTimeMillis() < deadline) { "timed out waiting for $arg" }
                    tick()
                }
            }
            "screen" -> texts().forEach { println("  $it") }
            "shot" -> {
                val view = activity!!.get().window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File(arg).apply { absoluteFile.parentFile?.mkdirs() }.outputStream()
                    .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "restart" -> {
                activity!!.pause().stop().destroy()
                launch(null)
            }
            else -> println("! unknown command $cmd")
        }
        repeat(4) { tick() }
        if (activity!!.get().isFinishing) println("  (the app closed)")
    }

    private fun launch(link: String?) {
        val intent = link?.let { view(it) } ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(context, MainActivity::class.java)).setup()
        repeat(10) { tick() }
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Lets 50 ms pass on the device: the main looper's clock, compose's frames, real time. */
    private fun tick() {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(50)
    }

    /** The node of that text, scrolled into view where it can be. */
    private fun shown(text: String) = node(text).apply { runCatching { performScrollTo() } }

    private fun node(text: String): SemanticsNodeInteraction {
        val byText = compose.onAllNodes(hasText(text)).fetchSemanticsNodes()
        return if (byText.isNotEmpty()) compose.onAllNodes(hasText(text))[0]
        else compose.onAllNodes(hasContentDescription(text))[0]
    }

    private fun fields(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes()

    /** Every text, field value and content description on screen, in tree order. */
    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "<${it.text}>" }
            n.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { walk(it) }
        return out
    }

    private fun save() {
        Thread.sleep(100) // lets SharedPreferences' apply() reach the disk
        copy(context.filesDir, File(state, "files"))
        copy(File(context.dataDir, "shared_prefs"), File(state, "shared_prefs"))
    }

    private fun copy(from: File, to: File) {
        if (!from.exists()) return
        to.deleteRecursively()
        from.copyRecursively(to, overwrite = true)
    }
}
