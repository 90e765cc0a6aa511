/*
 * Turns a finished or abandoned practice round into experience points and maps lifetime experience
 * to levels, titles and star ratings. `settle` is the main entry: it builds labelled `RewardLine`
 * items (per-correct XP weighted by question type, per-wrong XP, combo tiers, and whole-round
 * bonuses), sums them, and compares levels before and after. The level curve is arithmetic up to
 * level 10 and flat afterwards; `cumulativeXp`, `levelFromXp`, `xpForNextLevel` and `levelInfo`
 * all derive from the same two constants. All functions are pure.
 */
package com.wj.kidsmath.engine

/**
 * 奖励（经验）引擎：算每轮应得经验、连对加成、等级曲线，并汇总本轮的加成项。
 *
 * 设计要点：
 *  - 全程累计经验、永不扣，不用扣分/惩罚 —— 鼓励多做多试；
 *  - 难题每题给的经验更多（鼓励挑战，不躲简单），而不是固定 +5 刷量；
 *  - 前 10 级升得快（有即时正反馈），之后每级 400 经验保持追求；
 *  - 整轮做完按题型难度综合给，加上连对、正确率、首练、最佳成绩、新题型、
 *    击败 Boss 等奖励，中途退出不给汇总奖励，避免刷满加成。
 */
object RewardEngine {

    const val BOSS_WIN_BONUS = 50
    const val FIRST_SESSION_BONUS = 20
    const val LEVEL_FIXED_FROM = 10
    const val LEVEL_FIXED_XP = 400
    const val NEW_BEST_BONUS = 20
    const val NEW_TYPE_BONUS = 30
    const val WRONG_RETRY_BONUS = 15
    const val XP_PER_CORRECT = 5
    const val XP_PER_WRONG = 1

    /** 每题基础经验，难题给得更多，鼓励做难题。 */
    fun xpPerCorrect(type: MathType): Int = when (type) {
        // XP for each correct answer, used by `settle` only when a type is given; otherwise
        // `XP_PER_CORRECT` applies.
        MathType.ADD10 -> 5
        MathType.ADD20 -> 7
        MathType.TWO_ONE -> 11
        MathType.CHAIN -> 13
        MathType.TWO_TWO -> 15
        MathType.MULT -> 12
        MathType.DIV -> 18
    }

    /** 难度（1-5），供 UI 显示 1-5 星。 */
    fun difficulty(type: MathType): Int = when (type) {
        MathType.ADD10 -> 1
        MathType.ADD20 -> 2
        MathType.TWO_ONE, MathType.CHAIN -> 3
        MathType.TWO_TWO, MathType.MULT -> 4
        MathType.DIV -> 5
    }

    /** 难度星字符串（按题型难度 1-5）。 */
    fun difficultyStars(type: MathType): String = "★".repeat(difficulty(type))

    /** 从 level 升到 level+1 需要多少经验：1-9 级 60+(L-1)*40，10 级起每级 400。 */
    fun xpForNextLevel(level: Int): Int {
        // Levels below 1 are treated as level 1.
        val l = level.coerceAtLeast(1)
        // For example level 1 needs 60, level 5 needs 220, level 9 needs 380, and level 10 and
        // above need 400.
        return if (l >= LEVEL_FIXED_FROM) LEVEL_FIXED_XP else 60 + (l - 1) * 40
    }

    /** 累计到 level 级共需多少经验（前 10 级等差曲线，之后每级 400）。 */
    fun cumulativeXp(level: Int): Int {
        val l = level.coerceAtLeast(1)
        // Closed form of the sum 60 + 40m: level 3 gives 60·2 + 20·2·1 = 160 (60 + 100), and level
        // 10 gives 540 + 1440 = 1980.
        return if (l <= LEVEL_FIXED_FROM) 60 * (l - 1) + 20 * (l - 1) * (l - 2) // sum of 60+40m for m=0..l-2
        else cumulativeXp(LEVEL_FIXED_FROM) + (l - LEVEL_FIXED_FROM) * LEVEL_FIXED_XP
    }

    /** 累计经验对应的等级（1 起步，越升越慢）。 */
    fun levelFromXp(totalXp: Int): Int {
        if (totalXp <= 0) return 1
        val at10 = cumulativeXp(LEVEL_FIXED_FROM)
        // Past the arithmetic part, the level is computed directly; for example 2500 XP gives 10 +
        // 520/400 = 11.
        if (totalXp >= at10) return LEVEL_FIXED_FROM + (totalXp - at10) / LEVEL_FIXED_XP
        var lvl = 1
        // Linear scan over at most nine steps; for example 150 XP passes cum(2) = 60 but not
        // cum(3) = 160, so the level is 2.
        while (lvl < LEVEL_FIXED_FROM && totalXp >= cumulativeXp(lvl + 1)) lvl++
        return lvl
    }

    /** 升到下一级的进度信息（供进度条显示，保留"当前级内进度"概念）。 */
    fun levelInfo(totalXp: Int): LevelInfo {
        val level = levelFromXp(totalXp)
        // Clamped so that negative totals, which map to level 1 with base 0, show no negative
        // progress. For example 150 XP gives level 2, with 90 of 100.
        val inLevel = (totalXp - cumulativeXp(level)).coerceAtLeast(0)
        val needed = xpForNextLevel(level)
        return LevelInfo(level, inLevel, needed)
    }

    /** 等级称号。 */
    fun titleFor(level: Int): String = when {
        // Checked from the highest threshold down, so the first match wins; for example level 22
        // falls in the 20 tier.
        level >= 45 -> "传说橙王"
        level >= 35 -> "口算大师"
        level >= 25 -> "橙园小博士"
        level >= 20 -> "心算小超人"
        level >= 15 -> "计算小达人"
        level >= 10 -> "口算小能手"
        level >= 5 -> "小橙芽"
        else -> "小橙苗"
    }

    /** 连对加成档位：(门槛, 奖励)。 */
    private val COMBO_TIERS = listOf(5 to 10, 10 to 20, 15 to 30, 20 to 50)

    /** 连对加成 = combo 达到的所有档位之和（maxCombo>=5 得 10，再>=10 再加 20…）。 */
    fun comboBonus(maxCombo: Int): Int = COMBO_TIERS.sumOf { (gate, bonus) -> if (maxCombo >= gate) bonus else 0 }

    /** 根据正确率算本轮星（0-3），给 UI 显示。 */
    fun stars(correct: Int, total: Int): Int {
        if (total <= 0) return 0
        val r = correct.toDouble() / total
        // Ratios are compared as doubles; for example 8/10 gives 2 stars, 3/5 gives 1 star and
        // 5/10 gives 0 stars.
        return if (r >= 1.0) 3 else if (r >= 0.8) 2 else if (r >= 0.6) 1 else 0
    }

    /** 一次性结算一轮的全部经验。 */
    fun settle(
        correct: Int,
        total: Int,
        maxCombo: Int,
        firstOfDay: Boolean,
        newBest: Boolean,
        newType: Boolean = false,
        wrongRetry: Boolean = false,
        wrongRetryRewarded: Boolean = true,
        type: MathType? = null,
        bossWin: Boolean = false,
        partial: Boolean = false,
        totalXpBefore: Int
    ): Settlement {
        // 不扣分：做错只是少拿，不会倒扣。
        val c = correct.coerceIn(0, total.coerceAtLeast(0))
        // `done` is the number of questions answered and `c` is clamped into 0..done, so
        // inconsistent inputs cannot produce negative counts.
        val done = total.coerceAtLeast(0)
        // Counts answered-but-wrong questions, each worth `XP_PER_WRONG`.
        val wrongCount = done - c
        val lines = mutableListOf<RewardLine>()
        // 错题重练轮只给固定小奖励，不触发其他加成；wrongRetryRewarded 为 false 时给 0。
        if (wrongRetry) {
            lines.add(RewardLine("错题重练", if (wrongRetryRewarded) WRONG_RETRY_BONUS else 0))
        } else {
            // For example, DIV with 9 of 10 correct, a maximum combo of 6, and first of the day
            // gives 162 + 1 + 10 + 25 + 20 = 218 XP.
            val perCorrect = if (type != null) xpPerCorrect(type) else XP_PER_CORRECT
            val byCorrect = perCorrect * c
            if (byCorrect > 0) lines.add(RewardLine("答对 $c 题" + (if (type == null) "" else "（${difficultyStars(type)}）"), byCorrect))
            // 做错的题每道也给 1 经验，鼓励把题做完。
            if (wrongCount > 0) lines.add(RewardLine("做完 $wrongCount 题", wrongCount * XP_PER_WRONG))
            val cb = comboBonus(maxCombo)
            if (cb > 0) lines.add(RewardLine("连对 $maxCombo 题", cb))
            // 部分经验：中途退出按已答对 + 已答题给分，但不给汇总加成。
            if (!partial) {
                val acc = accuracyBonus(c, done)
                // The percentage label uses integer division, so 9 of 10 shows 90.
                if (acc > 0) lines.add(RewardLine("正确率 ${if (done > 0) c * 100 / done else 0}%", acc))
                if (firstOfDay) lines.add(RewardLine("今日首练", FIRST_SESSION_BONUS))
                if (newBest) lines.add(RewardLine("刷新最佳", NEW_BEST_BONUS))
                if (newType) lines.add(RewardLine("新题型", NEW_TYPE_BONUS))
                if (bossWin) lines.add(RewardLine("击败 Boss", BOSS_WIN_BONUS))
            }
        }
        // On a wrong-retry round this is 15 or 0, since no other line is added on that path.
        val gained = lines.sumOf { it.xp }
        // Both levels are derived from totals rather than stored, so a single round can cross
        // several levels.
        val oldLevel = levelFromXp(totalXpBefore)
        val newTotal = totalXpBefore + gained
        val newLevel = levelFromXp(newTotal)
        // Stars are still computed from the clamped counts on retry and partial rounds, even
        // though those rounds skip the accuracy bonus.
        return Settlement(
            lines, gained, gained, totalXpBefore, newTotal,
            oldLevel, newLevel, stars(c, done), maxCombo, bossWin, wrongRetry
        )
    }

    // 全对多给，不全对也只是少给一点，不扣分。
    fun accuracyBonus(correct: Int, total: Int): Int {
        if (total <= 0) return 0
        val r = correct.toDouble() / total
        return when {
            // Tiers are exclusive, not summed: 100% gives 40, 90–99% gives 25, 80–89% gives 15,
            // and anything lower gives 0.
            r >= 1.0 -> 40
            r >= 0.9 -> 25
            r >= 0.8 -> 15
            else -> 0
        }
    }
}
