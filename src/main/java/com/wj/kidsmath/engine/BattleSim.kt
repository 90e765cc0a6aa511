/*
 * Resolves turn-based fights in which the player strikes first and the boss answers while it is
 * still alive. simulate plays the rounds out one at a time without crits. roundsToKill,
 * requiredAttack and winProbability work out the same fight arithmetically. winProbability also
 * adds crit odds through a binomial tail sum over the player's swings, using the attack / 2 crit
 * bonus that critDamage also applies.
 */
package com.wj.kidsmath.engine

import kotlin.math.roundToInt

/**
 * 回合制战斗
 *
 * 战斗规则：
 *   1. 玩家每回合造成 attack 点伤害
 *   2. 暴击概率 [CRIT_CHANCE]，暴击伤害见 [critDamage]
 *   3. 每回合玩家先攻击，Boss 未死则反击
 *   4. Boss 血量归零则判赢；玩家血量归零则判输
 */
object BattleSim {

    /** 暴击概率 */
    const val CRIT_CHANCE = 0.05

    /** 暴击概率的百分比形式 */
    const val CRIT_PERCENT = 5

    /** 幸运标签的显示阈值 */
    const val LUCK_DISPLAY_THRESHOLD = 10

    /** 暴击伤害 = attack × 1.5 */
    fun critDamage(attack: Int): Int = attack + attack / 2

    /**
     * 模拟一场回合制战斗（确定性，不计暴击）。
     *
     * 每回合：先玩家攻击，后 Boss 攻击。
     *
     * @param attack     玩家每回合攻击力
     * @param hp         玩家生命值
     * @param bossHp     Boss 生命值
     * @param bossAttack Boss 每回合攻击力
     */
    fun simulate(attack: Int, hp: Int, bossHp: Int, bossAttack: Int): BattleOutcome {
        // 攻击力为 0 → 无法战斗
        if (attack <= 0) return BattleOutcome(false, 0, hp, 0)

        var playerHp = hp
        var bossLeft = bossHp
        var rounds = 0

        // attack > 0，Boss 血量每轮递减，循环必然结束
        while (true) {
            // Because the player swings first, a boss killed in a round never strikes back. With
            // attack 10, hp 20, bossHp 25 and bossAttack 8, the boss drops to 15 and the player to
            // 12 in round 1, then 5 and 4 in round 2. Round 3 wins with hpLeft 4 and damageTaken
            // 16.
            rounds++
            // 玩家攻击
            bossLeft -= attack
            if (bossLeft <= 0) return BattleOutcome(true, rounds, playerHp, hp - playerHp)
            // Boss 反击
            playerHp -= bossAttack
            if (playerHp <= 0) return BattleOutcome(false, rounds, 0, hp)
        }
    }

    /** 用 [attack] 击杀 Boss 血量 [bossHp] 需要多少轮。attack ≤ 0 → 0（不可能击败） */
    fun roundsToKill(attack: Int, bossHp: Int): Int {
        if (attack <= 0) return 0
        // This is ceiling division, so bossHp 25 with attack 10 gives 34 / 10 = 3 hits.
        return (bossHp + attack - 1) / attack
    }

    /**
     * 不靠暴击也能获胜所需的最小攻击力。
     *
     * 玩家可出手 T = (hp-1)/bossAttack + 1 次，
     * 所需攻击力 = ceil(bossHp / T)，至少为 1。
     */
    fun requiredAttack(hp: Int, bossHp: Int, bossAttack: Int): Int {
        if (bossHp <= 0) return 1
        if (bossAttack <= 0) return minOf(1, bossHp)  // Boss 不攻击 → 1 就够
        // Counts how many swings the player gets before dying, which is one more than the boss
        // hits survived. For example, hp 20 and bossAttack 8 give 19 / 8 + 1 = 3.
        val turnsToSurvive = ((hp - 1).coerceAtLeast(0) / bossAttack) + 1
        // 为杀死 Boss，至少要多少攻击力（ceil 除法，不会返回 0）
        val minA = (bossHp + turnsToSurvive - 1) / turnsToSurvive
        return minA.coerceAtLeast(1)
    }

    /**
     * 赢的概率（百分比），按暴击概率建模。
     *
     * 玩家可出手 T = floor((hp-1) / bossAttack) + 1 次。
     *   - 不暴击也能在 T 次内击杀 → 100
     *   - 需要暴击：每次暴击多造成 attack/2 伤害，求 T 次中至少 k 次暴击的概率
     *   - 即便每次都暴击也打不死 → 0
     */
    fun winProbability(attack: Int, hp: Int, bossHp: Int, bossAttack: Int): Int {
        if (bossHp <= 0) return 100
        if (attack <= 0) return 0
        if (bossAttack <= 0) return 100
        val turnsToSurvive = ((hp - 1).coerceAtLeast(0) / bossAttack) + 1
        // 不暴击也能击杀 → 必赢
        if (roundsToKill(attack, bossHp) <= turnsToSurvive) return 100
        // 每次暴击额外造成的伤害
        val critBonus = attack / 2
        if (critBonus <= 0) return 0
        // This is the damage still missing after all T swings land without crits. Each crit covers
        // attack / 2 of it, so an attack of 1 has no bonus and returns 0 just above.
        val remaining = bossHp - attack * turnsToSurvive
        if (remaining <= 0) return 100
        // For example, attack 8, hp 20, bossAttack 8 and bossHp 30 give T = 3 and remaining 30 -
        // 24 = 6. That means 2 crits of 4 are needed, and P(X ≥ 2) ≈ 0.00725, which rounds to 1%.
        val hitsNeeded = (remaining + critBonus - 1) / critBonus
        // 即便每一击都暴击也打不死 → 不可能赢
        if (hitsNeeded > turnsToSurvive) return 0
        // 否则：T 次攻击中至少 hitsNeeded 次暴击（每次 P=0.05）
        val p = binomialTailAtLeast(turnsToSurvive, hitsNeeded, CRIT_CHANCE)
        return (p * 100).roundToInt().coerceIn(0, 100)
    }

    /** 二项分布尾概率：P(X ≥ k)，X ~ Binomial(n, p_each) */
    private fun binomialTailAtLeast(n: Int, k: Int, p: Double): Double {
        if (k <= 0) return 1.0
        if (k > n) return 0.0
        var sum = 0.0
        var coef = 1.0                // C(n, 0)
        var pp = 1.0
        // The loop runs from i = 0 so that C(n, i) and p^i can be built incrementally. Terms below
        // k are computed but discarded.
        for (i in 0..n) {
            val term = coef * pp * Math.pow(1 - p, (n - i).toDouble())
            if (i >= k) sum += term
            // Turns C(n, i) into C(n, i + 1) after its term is used.
            coef = coef * (n - i) / (i + 1)
            pp *= p
        }
        // Clamping keeps floating-point drift inside a valid probability.
        return sum.coerceIn(0.0, 1.0)
    }
}
