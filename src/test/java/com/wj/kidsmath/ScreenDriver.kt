/*
 * Starts MainActivity under Robolectric and drives its screen as a child would, for the job tests.
 */
package com.wj.kidsmath

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.wj.kidsmath.data.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

class ScreenDriver(private val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = Prefs(app)
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the activity and waits until the saved data is loaded and the silent check is over. */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { state.appVersionName.isNotEmpty() && !state.checkingUpdate }
    }

    fun close() { scenario?.close(); scenario = null }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var out: T? = null
        scenario!!.onActivity { out = block(it) }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    val vm: GameViewModel get() = onActivity { it.vm }
    val state: GameUiState get() = vm.state.value

    /** Lets [ms] of the app's own time pass (its delays and clocks), then lets the screen settle. */
    fun pass(ms: Long) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); rule.waitForIdle() }

    /** Waits for [condition], running what the app posts to its main thread meanwhile. */
    fun until(condition: () -> Boolean) = rule.waitUntil(8_000) { ShadowLooper.idleMainLooper(); condition() }

    /** Waits until [read] of the saved data gives [expected]. */
    fun <T> saved(expected: T, read: suspend Prefs.() -> T) = until { runBlocking { prefs.read() } == expected }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNode(hasText(text, substring = substring) and hasClickAction())

    fun tap(text: String, substring: Boolean = false) {
        val n = node(text, substring)
        runCatching { n.performScrollTo() }
        n.performClick()
        rule.waitForIdle()
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onNode(hasText(text, substring = substring), useUnmergedTree = true).assertExists()

    /** Types [answer] on the keypad and submits it. */
    fun keypad(answer: Int) {
        for (d in answer.toString()) tap(d.toString())
        tap("确定")
    }

    /** Answers every question left on the keypad, right unless [wrongAt] holds its index. */
    fun answerAll(wrongAt: Set<Int> = emptySet()) {
        while (state.screen == Screen.PRACTICE) {
            val i = state.index
            val q = state.current!!
            keypad(if (i in wrongAt) q.answer + 1 else q.answer)
            pass(1_700)
            until { state.screen != Screen.PRACTICE || state.index != i }
        }
    }

    fun back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }
}
