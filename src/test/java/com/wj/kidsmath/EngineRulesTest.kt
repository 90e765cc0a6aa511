/*
 * The rules the jobs rest on: questions, rewards and levels, the weapon, fights and the update
 * reward.
 */
package com.wj.kidsmath

import com.wj.kidsmath.engine.BattleOutcome
import com.wj.kidsmath.engine.BattleSim
import com.wj.kidsmath.engine.DropResult
import com.wj.kidsmath.engine.LevelInfo
import com.wj.kidsmath.engine.Loadout
import com.wj.kidsmath.engine.LoadoutEngine
import com.wj.kidsmath.engine.MathType
import com.wj.kidsmath.engine.QuestionEngine
import com.wj.kidsmath.engine.RewardEngine
import com.wj.kidsmath.engine.UpdateEngine
import com.wj.kidsmath.engine.UpdateReward
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {
    /** Works a question's text out left to right, as a child reads it. */
    private fun evaluate(text: String): Int {
        val parts = text.split(" ")
        var total = parts[0].toInt()
        for (i in 1 until parts.size step 2) {
            val n = parts[i + 1].toInt()
            total = when (parts[i]) {
                "+" -> total + n
                "-" -> total - n
                "×" -> total * n
                else -> { assertEquals(0, total % n); total / n }
            }
        }
        return total
    }

    @Test
    fun questionsAreRightAndInRange() {
        val random = Random(7)
        val limits = mapOf(
            MathType.ADD10 to 0..10, MathType.ADD20 to 0..20, MathType.TWO_ONE to 1..99,
            MathType.TWO_TWO to 1..99, MathType.CHAIN to 0..20, MathType.MULT to 4..81, MathType.DIV to 2..9,
        )
        for ((type, range) in limits) {
            for (q in QuestionEngine.build(type, 300, (2..9).toList(), random)) {
                assertEquals(q.text, evaluate(q.text), q.answer)
                assertTrue("${q.text} = ${q.answer}", q.answer in range)
            }
        }
        assertTrue(QuestionEngine.build(MathType.ADD10, 0, emptyList()).isEmpty())
    }

    @Test
    fun tablesAreDealtFromTheirPool() {
        assertEquals(listOf(3, 5), QuestionEngine.usableTables(listOf(3, 3, 1, 5)))
        val dealt = QuestionEngine.build(MathType.MULT, 20, listOf(3, 1), Random(3))
        assertEquals(20, dealt.size)
        assertTrue(dealt.all { it.text.startsWith("3 × ") })
        // Each pass of eight holds every question once, and no question follows itself.
        assertEquals(8, dealt.take(8).toSet().size)
        dealt.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
        // With no table of 2 or more, both pools fall back to the tables 2..9.
        val mult = QuestionEngine.build(MathType.MULT, 5, listOf(1))
        val div = QuestionEngine.build(MathType.DIV, 5, emptyList())
        assertEquals(listOf(5, 5), listOf(mult.size, div.size))
        assertTrue(mult.all { it.text.split(" ").first().toInt() in 2..9 })
        assertTrue(div.all { it.text.split(" ").last().toInt() in 2..9 })
        assertTrue(QuestionEngine.genMult(Random(1), emptyList()).text.first().digitToInt() in 2..9)
    }

    @Test
    fun levelsFollowTheCurve() {
        assertEquals(160, RewardEngine.cumulativeXp(3))
        assertEquals(1980, RewardEngine.cumulativeXp(10))
        assertEquals(2380, RewardEngine.cumulativeXp(11))
        assertEquals(1, RewardEngine.levelFromXp(-5))
        assertEquals(2, RewardEngine.levelFromXp(159))
        assertEquals(3, RewardEngine.levelFromXp(160))
        assertEquals(11, RewardEngine.levelFromXp(2500))
        assertEquals(LevelInfo(2, 90, 100), RewardEngine.levelInfo(150))
        assertEquals(LevelInfo(11, 120, 400), RewardEngine.levelInfo(2500))
        assertEquals("小橙芽", RewardEngine.titleFor(5))
        assertEquals("心算小超人", RewardEngine.titleFor(22))
    }

    @Test
    fun settlementAddsOnlyTheBonusesEarned() {
        val full = RewardEngine.settle(9, 10, maxCombo = 6, firstOfDay = true, newBest = false, type = MathType.DIV, totalXpBefore = 0)
        assertEquals(162 + 1 + 10 + 25 + 20, full.awardedXp)
        assertEquals(218, full.totalXpAfter)
        assertTrue(full.leveledUp)
        assertEquals(2, full.stars)
        val partial = RewardEngine.settle(3, 4, maxCombo = 3, firstOfDay = true, newBest = true, type = MathType.ADD10, partial = true, totalXpBefore = 50)
        assertEquals(15 + 1, partial.awardedXp)
        assertEquals(listOf(15, 1), partial.lines.map { it.xp })
        val retry = RewardEngine.settle(2, 2, maxCombo = 2, firstOfDay = true, newBest = true, wrongRetry = true, type = MathType.MULT, totalXpBefore = 0)
        assertEquals(RewardEngine.WRONG_RETRY_BONUS, retry.awardedXp)
        assertEquals(0, RewardEngine.settle(2, 2, 0, false, false, wrongRetry = true, wrongRetryRewarded = false, totalXpBefore = 0).awardedXp)
        assertEquals(30, RewardEngine.comboBonus(10))
        assertEquals(110, RewardEngine.comboBonus(25))
        assertEquals(0, RewardEngine.accuracyBonus(7, 10))
        assertEquals(40, RewardEngine.accuracyBonus(5, 5))
    }

    @Test
    fun weaponCostsAttackAndDrops() {
        assertEquals(3, LoadoutEngine.upgradeCost(0))
        assertEquals(12, LoadoutEngine.totalUpgradeCost(3))
        assertEquals(LoadoutEngine.totalUpgradeCost(5), (0 until 5).sumOf { LoadoutEngine.upgradeCost(it) })
        assertEquals(24, LoadoutEngine.baseAttack(3))
        assertEquals(120, LoadoutEngine.maxHp(3))
        assertEquals(5, LoadoutEngine.dropInterval(MathType.ADD10))
        assertEquals(3, LoadoutEngine.dropInterval(MathType.MULT))
        assertEquals(2, LoadoutEngine.dropInterval(MathType.DIV))
        assertEquals(DropResult(0, 1), LoadoutEngine.accumulate(4, 5))
        assertEquals(DropResult(3, 0), LoadoutEngine.accumulate(2, 5))
        assertEquals(DropResult(0, 0), LoadoutEngine.accumulate(3, 0))
        val lo = Loadout(weaponLevel = 2, materials = 3, stardust = 2)
        assertTrue(lo.canUpgrade)
        assertEquals(3, lo.materialUsed)
        assertFalse(lo.copy(stardust = 1).canUpgrade)
    }

    @Test
    fun fightsAndOdds() {
        assertEquals(BattleOutcome(true, 3, 4, 16), BattleSim.simulate(10, 20, 25, 8))
        assertEquals(BattleOutcome(false, 3, 0, 20), BattleSim.simulate(8, 20, 30, 8))
        assertEquals(BattleOutcome(false, 0, 20, 0), BattleSim.simulate(0, 20, 30, 8))
        assertEquals(3, BattleSim.roundsToKill(10, 25))
        assertEquals(9, BattleSim.requiredAttack(20, 25, 8))
        assertEquals(1, BattleSim.requiredAttack(20, 25, 0))
        assertEquals(100, BattleSim.winProbability(9, 20, 25, 8))
        assertEquals(1, BattleSim.winProbability(8, 20, 30, 8))
        assertEquals(0, BattleSim.winProbability(8, 20, 60, 8))
        assertEquals(0, BattleSim.winProbability(1, 20, 30, 8))
        assertEquals(15, BattleSim.critDamage(10))
        // The attack the engine asks for is just enough: one less loses.
        val need = BattleSim.requiredAttack(100, 340, 30)
        assertTrue(BattleSim.simulate(need, 100, 340, 30).win)
        assertFalse(BattleSim.simulate(need - 1, 100, 340, 30).win)
    }

    @Test
    fun updateRewardGrowsWithLevel() {
        assertEquals(UpdateReward(110, 5, 1), UpdateEngine.updateReward(4))
        assertEquals(UpdateEngine.updateReward(1), UpdateEngine.updateReward(0))
        assertEquals(UpdateReward(200, 8, 2), UpdateEngine.updateReward(10))
        assertTrue(UpdateEngine.isNewerVersion(2, 1))
        assertFalse(UpdateEngine.isNewerVersion(1, 1))
    }
}
