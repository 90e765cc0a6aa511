/*
 * Wraps a level snapshot with a derived title, a progress fraction and the XP still needed, for
 * display.
 */
package com.wj.kidsmath.engine

/** 闯关等级进度：累计经验后的等级视图 */
data class LevelInfo(
    val level: Int,          // 当前等级
    val xpIntoLevel: Int,    // 已在本级累积的经验
    val xpForNext: Int,      // 升下一级所需的本级经验
) {
    val title: String get() = RewardEngine.titleFor(level)
    /**
     * Example: 30 of 50 XP gives 0.6.
     */
    val fraction: Float get() = (xpIntoLevel.toFloat() / xpForNext).coerceIn(0f, 1f)
    val remain: Int get() = (xpForNext - xpIntoLevel).coerceAtLeast(0)
}
