// Drives the app as a person with a remote would: MainActivity launched as Android launches it, on
// the stand-ins, with keys, typing and waiting. Used by the start command's runner and the tests.
package com.belverio.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.belverio.tv.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

class AppDriver(private val compose: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the stand-ins (anew: no pins, logins or reports) and launches the app on a fresh device. */
    fun start(): AppDriver {
        Stubs.start()
        Device.install()
        // Robolectric makes a new Application for each test, but lifecycle's factory of view models
        // keeps the first one it saw, and with it that test's stored settings.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        return launch()
    }

    /** Leaves the app and opens it again: a new activity and view model, the same kept settings. */
    fun restart(): AppDriver {
        scenario?.close()
        return launch()
    }

    /** Starts the app, chooses Plex and links its PIN as a person does, and waits for Browse to settle. */
    fun signInToPlex(): AppDriver {
        start()
        click("Plex")
        check(waitFor("plex.tv/link") && Stubs.plexTv.linkPin() && waitFor("Menus from")) { "Plex sign-in didn't reach Browse" }
        // Browse puts focus on the first menu once the menus show.
        pump(1000)
        return this
    }

    /** Leaves the app for another (the system's settings, say) and comes back to it. */
    fun comeBack() {
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        pump(300)
    }

    /** Closes the app. */
    fun close() {
        scenario?.close()
        scenario = null
    }

    private fun launch(): AppDriver {
        // A TV has no touch screen, so it is never in touch mode, and buttons take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        scenario = ActivityScenario.launch(intent)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        pump(300)
        return this
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        scenario!!.onActivity { result = runCatching { block(it) } }
        return result!!.getOrThrow()
    }

    /** Presses and lets go of a key of the remote. */
    fun key(code: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(now, now, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(event).setDevice(Device.remote)
            onActivity { it.dispatchKeyEvent(event) }
        }
        pump(200)
    }

    /** Types into the focused field. */
    fun type(text: String) {
        compose.onNode(isFocused()).performTextInput(text)
        pump(200)
    }

    /** Replaces what the [n]th text field of the screen holds with [text]. */
    fun fill(n: Int, text: String) {
        compose.onAllNodes(hasSetTextAction())[n].performTextReplacement(text)
        pump(200)
    }

    /** Moves focus to what shows [text] and presses OK, as with the remote. */
    fun click(text: String) {
        fun matching(substring: Boolean) =
            compose.onAllNodes((hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) and hasClickAction())
        repeat(100) { if (matching(true).fetchSemanticsNodes().isEmpty()) pump(100) }
        val exact = matching(false)
        holdWindowFocus()
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else matching(true)).onFirst()
            .performSemanticsAction(SemanticsActions.RequestFocus)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Lets [ms] pass: the stand-ins answer in real time, and the app's own timers come due. */
    fun pump(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            // Compose's effects run on the test rule's own clock.
            compose.mainClock.advanceTimeBy(step)
            Device.announceMenus()
            holdWindowFocus()
            left -= step
        }
        compose.waitForIdle()
    }

    /**
     * Out of touch mode a device's window always keeps a focused view; Robolectric's doesn't take it
     * back once the focused view clears it.
     */
    private fun holdWindowFocus() {
        scenario?.onActivity { val root = it.window.decorView; if (root.findFocus() == null) root.requestFocus() }
    }

    /** Waits up to [seconds] for [text] to show; true once it does. */
    fun waitFor(text: String, seconds: Int = 30): Boolean {
        // Counted in pumps, as Robolectric's clock stands in for the system's here.
        repeat(seconds * 10) {
            if (texts().any { it.contains(text) }) return true
            pump(100)
        }
        return texts().any { it.contains(text) }
    }

    private fun roots(): List<SemanticsNodeInteraction> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.map { compose.onAllNodes(isRoot())[it] }

    /** The visible text of the screen in order, the focused control marked with "> ". */
    fun texts(): List<String> = buildList {
        fun walk(node: SemanticsNode) {
            val text = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
                ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }).orEmpty().joinToString(" ")
            if (text.isNotBlank()) add((if (node.config.getOrNull(SemanticsProperties.Focused) == true) "> " else "") + text)
            node.children.forEach(::walk)
        }
        roots().forEach { walk(it.fetchSemanticsNode()) }
    }

    /** Writes what the screen shows as a PNG (needs Robolectric's native graphics). */
    fun screenshot(file: File) {
        file.parentFile.mkdirs()
        val bitmap = onActivity { activity ->
            val view = activity.window.decorView
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
