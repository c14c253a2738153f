// The start command's runner: starts the stand-ins, launches MainActivity under Robolectric and plays
// the remote from a script, one command a line. After each command it prints the screen's text,
// writes a screenshot to target/screens/ and prints what the stand-ins received.
//
//   up | down | left | right | enter | back      a key of the remote
//   click TEXT                                   moves focus to what shows TEXT and presses OK
//   type TEXT                                    types into the focused field
//   wait SECONDS | wait-for TEXT                 lets time pass / until TEXT shows (30 s at most)
//   restart                                      closes the app and opens it again
//   link-pin | approve-quick-connect             the user links the Plex PIN / approves the Quick Connect code elsewhere
//   page JSON                                    the menu page posts JSON to the app
//   set SWITCH N                                 sets a stand-in's switch (see Stubs.set)
//   # ...                                        a comment
package com.belverio.stubs

import android.content.Context
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ScriptRun {
    @get:Rule val compose = createEmptyComposeRule()

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "enter" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "stubs/scripts/plex.txt")
        val shots = File("target/screens").apply { deleteRecursively(); mkdirs() }
        // Robolectric's native graphics abort when Coil decodes on a worker thread, so the images of
        // this run are decoded on the main thread.
        val context = ApplicationProvider.getApplicationContext<Context>()
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(context).decoderCoroutineContext(Dispatchers.Main.immediate).build())
        val app = AppDriver(compose).start()
        show(app, 0, "start", shots)
        script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { i, line ->
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val note = when (word) {
                in keys -> { app.key(keys.getValue(word)); null }
                "click" -> runCatching { app.click(rest) }.exceptionOrNull()?.let { "(\"$rest\" can't be chosen)" }
                "type" -> { app.type(rest); null }
                "wait" -> { app.pump((rest.toDouble() * 1000).toLong()); null }
                "wait-for" -> if (app.waitFor(rest)) null else "(\"$rest\" did not show within 30 s)"
                "restart" -> { app.restart(); null }
                "link-pin" -> if (Stubs.plexTv.linkPin()) null else "(no PIN to link)"
                "approve-quick-connect" -> if (Stubs.jellyfin.approveQuickConnect()) null else "(no Quick Connect code to approve)"
                "page" -> if (MenuPage.post(rest)) null else "(no menu page is open)"
                "set" -> if (Stubs.set(rest.substringBefore(' '), rest.substringAfter(' ').toInt())) null else "(unknown switch)"
                else -> "(unknown command)"
            }
            app.pump(500)
            show(app, i + 1, line + (note?.let { " $it" } ?: ""), shots)
        }
    }

    private fun show(app: AppDriver, n: Int, command: String, shots: File) {
        val shot = File(shots, "%03d.png".format(n))
        runCatching { app.screenshot(shot) }.onFailure { println("   (no screenshot: $it)") }
        println("== $n: $command  [${shot.path}]")
        app.texts().forEach { println("   $it") }
        Stubs.drain().takeIf { it.isNotEmpty() }?.let { lines ->
            println("   -- the stand-ins received:")
            lines.forEach { println("   | $it") }
        }
    }
}
