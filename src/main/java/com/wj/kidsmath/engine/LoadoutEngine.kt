/*
 * Pure weapon-system rules: upgrade costs rise by one per level and have a closed-form total,
 * attack and HP grow linearly with level, and material drops work by dropInterval mapping
 * difficulty to an interval that accumulate counts answers against.
 */
package com.wj.kidsmath.engine

/**
 * 装备系统引擎（纯函数）。
 *
 * - 武器等级从 0 起步，靠"材料"升级；材料按题型难度对应的间隔累计答题掉落。
 * - 升级消耗 = `level + 3`（逐级递增）。
 */
object LoadoutEngine {

    /** 每级武器提供的固定攻击加成 */
    const val ATTACK_PER_WEAPON_LEVEL = 3

    /** 武器等级提供的总攻击加成 */
    fun weaponBonus(level: Int): Int = level.coerceAtLeast(0) * ATTACK_PER_WEAPON_LEVEL

    /**
     * 从武器等级 [level] 升到 level+1 所需的材料数。
     *
     * 起步 0→1 仅 3 份，之后逐级 +1。总消耗二次增长：
     *   0→1:3份, 1→2:4份(累计7), 2→3:5份(累计12), 3→4:6份(累计18)...
     */
    fun upgradeCost(level: Int): Int = level.coerceAtLeast(0) + 3

    /** 从 0 级升到 [level] 级的累计总消耗 */
    fun totalUpgradeCost(level: Int): Int {
        val lv = level.coerceAtLeast(0)
        // These are the +1 increments above the base cost of 3; e.g. lv=3 gives 9 + 3 = 12, which
        // matches 3+4+5.
        val triangular = lv * (lv - 1) / 2   // 0+1+2+...+(lv-1)
        return lv * 3 + triangular
    }

    /** 计算等级 [level] 的基础攻击力。 */
    fun baseAttack(level: Int): Int = 20 + (level.coerceAtLeast(1) - 1) * 2

    /** 计算等级 [level] 的最大气血。 */
    fun maxHp(level: Int): Int = 100 + (level.coerceAtLeast(1) - 1) * 10
    /**
     * 按 [RewardEngine.difficulty] 给出的难度取掉落间隔：累计 interval 道答题 = 掉 1 份材料。
     */
    fun dropInterval(type: MathType): Int = when (RewardEngine.difficulty(type)) {
        // Any difficulty outside 1..4 falls through to an interval of 2.
        1 -> 5            // 5 题掉 1 份
        2 -> 4             // 4 题掉 1 份
        3,4 -> 3             // 3 题掉 1 份
        else -> 2
    }

    /**
     * 在 [progress] 上累计一道题，每满 [interval] 掉落 1 份材料，余数保留为进度。
     */
    fun accumulate(progress: Int, interval: Int): DropResult {
        // A zero or negative interval would make the loop below never end.
        if (interval <= 0) return DropResult(0, 0)
        var p = progress.coerceAtLeast(0) + 1
        var dropped = 0
        // Example: progress 4 with interval 5 gives p=5, so one drop and a remainder of 0.
        while (p >= interval) { p -= interval; dropped++ }
        return DropResult(p, dropped)
    }

    /** 材料"星尘"的稳定标识（每颗 = 1 份普通材料用于升级）。 */
    const val STARDUST_ID = "stardust"
    const val STARDUST_NAME = "星尘"
    const val STARDUST_EMOJI = "✨"
}
