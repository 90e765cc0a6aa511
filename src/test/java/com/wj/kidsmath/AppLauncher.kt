/*
 * The start of the app on its host: Robolectric creates MainActivity as Android would, lets it
 * settle (the saved data loads and the silent update check runs), then writes the texts of the
 * first screen to target/home-screen.txt and a picture of it to target/home-screen.png.
 * scripts/start.sh runs it (see README); it is not part of the test suite.
 */
package com.wj.kidsmath

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The update check runs on the IO dispatcher; give it the checker's own timeout to answer.
        runCatching { rule.waitUntil(4_000) { !rule.activity.vm.state.value.checkingUpdate && rule.activity.vm.state.value.appVersionName.isNotEmpty() } }
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes()
        val texts = roots.flatMap { collectTexts(it) }
        File("target/home-screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        val view = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/home-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithText("🚀", substring = true).assertExists()
    }

    private fun collectTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collectTexts(it) }
}
