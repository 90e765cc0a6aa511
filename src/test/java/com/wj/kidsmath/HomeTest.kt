package com.wj.kidsmath

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShows() {
        rule.waitForIdle()
        rule.onNodeWithText("🍎 10 以内加减").performClick()
        rule.onNodeWithText("🚀 开始练习").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("🏠").assertExists()
    }
}
