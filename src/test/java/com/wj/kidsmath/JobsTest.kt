/*
 * One test per job of the app, each started from MainActivity and driven through its screen.
 */
package com.wj.kidsmath

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.wj.kidsmath.engine.BossCatalog
import com.wj.kidsmath.engine.Loadout
import com.wj.kidsmath.engine.MathType
import com.wj.kidsmath.engine.RewardEngine
import com.wj.kidsmath.engine.Weapon
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val screen = ScreenDriver(rule)

    @Before fun freshInstall() { pointUpdatesAt(); clearSavedData(screen.app) }
    @After fun stop() = screen.close()

    private fun pick(type: MathType, count: Int) {
        screen.tap("${type.emoji} ${type.label}")
        screen.tap("$count 题")
    }

    private fun startSet(type: MathType) {
        pick(type, 5)
        screen.tap("🚀 开始练习")
    }

    @Test
    fun startShowsHomeWithSavedData() {
        runBlocking {
            screen.prefs.setXpTotal(200, 3)
            screen.prefs.saveLoadout(Loadout(weaponLevel = 2, materials = 5, progress = 1, stardust = 4))
        }
        screen.launch()
        screen.shows("Lv.3「${RewardEngine.titleFor(3)}」")
        screen.shows("${Weapon.LABEL} Lv.2", substring = true)
        screen.shows("${Weapon.MATERIAL_NAME} 5 · ✨ 星尘 4", substring = true)
        screen.shows("先选一种题")
    }

    @Test
    fun pickTypeCountAndTablesThenStart() {
        screen.launch()
        pick(MathType.MULT, 20)
        for (n in (2..9) - 3) screen.tap("$n")
        screen.tap("3")
        screen.shows("至少选一张表哦")
        screen.tap("🚀 开始练习")
        assertEquals(Screen.HOME, screen.state.screen)
        screen.tap("3")
        screen.tap("🚀 开始练习")
        assertEquals(Screen.PRACTICE, screen.state.screen)
        assertEquals(20, screen.state.questions.size)
        assertTrue(screen.state.questions.all { it.text.startsWith("3 × ") })
        screen.shows("1/20")
    }

    @Test
    fun answerByKeypad() {
        screen.launch()
        startSet(MathType.ADD10)
        screen.tap("确定")
        screen.shows("🤔 先填上答案再点确定哦")
        screen.tap("9"); screen.tap("8"); screen.tap("⌫")
        assertEquals("9", screen.state.input)
        screen.tap("C")
        assertEquals("", screen.state.input)
        screen.keypad(screen.state.current!!.answer)
        assertEquals(1, screen.state.correct)
        screen.pass(1_000)
        assertEquals(1, screen.state.index)
        val q = screen.state.current!!
        screen.keypad(q.answer + 1)
        screen.shows("😅 正确答案是 ${q.answer}")
        assertEquals(1, screen.state.wrong.size)
    }

    @Test
    fun answerByKeyboardAndToggleInputAndSound() {
        screen.launch()
        startSet(MathType.ADD20)
        screen.tap("⌨️")
        assertEquals(InputMode.KEYBOARD, screen.state.inputMode)
        screen.shows("输入答案")
        rule.onNode(hasSetTextAction()).performTextInput("a${screen.state.current!!.answer}")
        screen.tap("确定")
        assertEquals(1, screen.state.correct)
        screen.saved(InputMode.KEYBOARD.name) { getInputMode() }
        screen.tap("🔊")
        screen.shows("🔇")
        screen.saved(false) { getSound() }
        screen.pass(1_000)
        screen.tap("🔢")
        screen.node("确定").assertExists()
        screen.saved(InputMode.KEYPAD.name) { getInputMode() }
    }

    @Test
    fun finishSetShowsScoreXpAndBest() {
        screen.launch()
        startSet(MathType.ADD10)
        screen.answerAll()
        assertEquals(Screen.RESULT, screen.state.screen)
        screen.shows("🎉 全部答对！")
        screen.shows("5 / 5")
        val xp = screen.state.settlement!!.awardedXp
        assertTrue(xp > 0)
        screen.shows("+$xp XP")
        screen.saved(5 to 5) { getBest(MathType.ADD10.id) }
        screen.saved(xp) { getXpTotal() }
    }

    @Test
    fun retryWrongThenAgainThenHome() {
        screen.launch()
        startSet(MathType.ADD10)
        screen.answerAll(wrongAt = setOf(1, 3))
        screen.shows("📝 答错的 2 题")
        val wrong = screen.state.wrong.map { it.text }
        screen.tap("📝 错题重练")
        assertTrue(screen.state.isWrongRetry)
        assertEquals(wrong, screen.state.questions.map { it.text })
        screen.answerAll()
        assertEquals(Screen.RESULT, screen.state.screen)
        screen.tap("🔁 再来一组")
        assertFalse(screen.state.isWrongRetry)
        assertEquals(5, screen.state.questions.size)
        screen.answerAll()
        screen.tap("🏠 返回选题")
        assertEquals(Screen.HOME, screen.state.screen)
        screen.shows("🚀 开始练习")
    }

    @Test
    fun leavingPartWayPaysForWhatWasAnswered() {
        screen.launch()
        startSet(MathType.ADD10)
        screen.keypad(screen.state.current!!.answer)
        screen.pass(1_000)
        screen.keypad(screen.state.current!!.answer + 1)
        screen.tap("🏠")
        assertEquals(Screen.HOME, screen.state.screen)
        screen.until { screen.state.notice != null }
        screen.shows("练习先到这里")
        screen.shows("这次做了 2/5 题：答对 1 题 · 答错 1 题")
        screen.saved(RewardEngine.xpPerCorrect(MathType.ADD10) + 1) { getXpTotal() }
        screen.saved(0 to 0) { getBest(MathType.ADD10.id) }
        screen.pass(2_000)
        assertEquals(Screen.HOME, screen.state.screen)
    }

    @Test
    fun upgradeWeaponAndRefuseWhenShort() {
        runBlocking { screen.prefs.saveLoadout(Loadout(weaponLevel = 0, materials = 2, progress = 0, stardust = 2)) }
        screen.launch()
        screen.tap("⬆️ 升级武器（需 3 份材料）")
        assertEquals(Loadout(1, 0, 0, 1), screen.state.loadout)
        screen.shows("${Weapon.LABEL} Lv.1", substring = true)
        screen.tap("材料不够：升级需 4 份")
        assertEquals(1, screen.state.loadout.weaponLevel)
        screen.saved(Loadout(1, 0, 0, 1)) { loadLoadout() }
    }

    private fun fightToTheEnd() {
        while (!screen.state.battle!!.over) {
            screen.tap("${Weapon.EMOJI} 攻击")
            screen.pass(1_000)
            screen.until { screen.state.battle!!.let { it.canAct || it.over } }
        }
    }

    @Test
    fun challengeBossWinAndLeave() {
        screen.launch()
        screen.tap("⚔️ 挑战 Boss")
        assertEquals(Screen.BATTLE, screen.state.screen)
        fightToTheEnd()
        screen.shows("🎉 胜利！", substring = true)
        assertEquals(1, screen.state.bossCleared)
        assertEquals(Loadout(0, 5, 0, 1), screen.state.loadout)
        screen.saved(2) { getBossIndex() }
        screen.tap("🏠 离开战斗")
        assertEquals(Screen.HOME, screen.state.screen)
        screen.shows("${BossCatalog.of(2).emoji} ${BossCatalog.of(2).name}")
    }

    @Test
    fun challengeBossLoseAndLeave() {
        runBlocking { screen.prefs.commitBoss(40, 0) }
        screen.launch()
        screen.tap("⚔️ 挑战 Boss")
        fightToTheEnd()
        screen.shows("😵 这次输了……")
        assertEquals(0, screen.state.bossCleared)
        assertEquals(1, screen.state.areaStats.deaths)
        screen.tap("🏠 离开战斗")
        assertEquals(Screen.HOME, screen.state.screen)
    }

    @Test
    fun catalogBrowseReplayAndBack() {
        runBlocking { screen.prefs.commitBoss(2, 1); screen.prefs.recordBossWin(1, 9) }
        screen.launch()
        screen.tap("📖 Boss 图鉴")
        assertEquals(Screen.CATALOG, screen.state.screen)
        screen.shows("当年 9 回合 · 最好 9 回合")
        screen.tap("第 1 只", substring = true)
        assertTrue(screen.state.battle!!.isReplay)
        screen.shows("重温 · 第 0 回合")
        fightToTheEnd()
        screen.shows("重温不给奖励，成绩已记下")
        assertEquals(Loadout(), screen.state.loadout)
        val rounds = screen.state.battle!!.round
        screen.tap("🏠 离开战斗")
        assertEquals(Screen.CATALOG, screen.state.screen)
        screen.shows("当年 9 回合 · 最好 $rounds 回合")
        screen.tap("← 返回")
        assertEquals(Screen.HOME, screen.state.screen)
    }

    /** The switches on Home, in their order: sound, reduce motion, haptics. */
    private fun switchOf(label: String) =
        rule.onAllNodes(isToggleable())[listOf("🔊 音效", "🐢 减少动效", "📳 震动").indexOf(label)]

    @Test
    fun switchesKeptAcrossRestart() {
        screen.launch()
        for (label in listOf("🔊 音效", "🐢 减少动效", "📳 震动")) switchOf(label).performScrollTo().performClick()
        screen.saved(Triple(false, true, false)) { Triple(getSound(), getReduceMotion(), getHaptics()) }
        screen.close()
        screen.launch()
        assertFalse(screen.state.soundOn)
        assertTrue(screen.state.reduceMotion)
        assertFalse(screen.state.hapticsOn)
        switchOf("🔊 音效").assertIsOff()
    }

    @Test
    fun tapMascotFiveTimes() {
        screen.launch()
        val mascot = rule.onAllNodes(hasClickAction()).onFirst()
        repeat(5) { mascot.performClick() }
        rule.waitForIdle()
        screen.until { screen.state.notice?.title == "小橙子彩蛋！" }
        screen.shows("小橙子彩蛋！")
        assertEquals(RewardEngine.cumulativeXp(5), screen.state.totalXp)
        screen.saved(RewardEngine.cumulativeXp(5)) { getXpTotal() }
        screen.pass(1_100)
        screen.tap("知道啦")
        repeat(5) { mascot.performClick() }
        rule.waitForIdle()
        screen.shows("小橙子说……")
        assertEquals(RewardEngine.cumulativeXp(5), screen.state.totalXp)
    }

    @Test
    fun backReturnsHomeFromEveryScreen() {
        screen.launch()
        startSet(MathType.ADD10)
        screen.back()
        assertEquals(Screen.HOME, screen.state.screen)
        screen.tap("🚀 开始练习")
        screen.answerAll()
        assertEquals(Screen.RESULT, screen.state.screen)
        screen.back()
        assertEquals(Screen.HOME, screen.state.screen)
        screen.tap("📖 Boss 图鉴")
        screen.back()
        assertEquals(Screen.HOME, screen.state.screen)
        screen.tap("⚔️ 挑战 Boss")
        screen.back()
        assertEquals(Screen.HOME, screen.state.screen)
        screen.shows("🚀 开始练习")
    }
}
