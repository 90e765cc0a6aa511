package com.wj.kidsmath.engine

/**
 * 一轮答题的结算结果。
 */
data class Settlement(
    /** 每笔进账。 */
    val lines: List<RewardLine>,

    /** 原始经验。 */
    val rawXp: Int,

    /** 实到经验。 */
    val awardedXp: Int,

    /** 结算前既有总经验。 */
    val totalXpBefore: Int,

    /** 结算后既有总经验。 */
    val totalXpAfter: Int,

    /** 结算前等级。 */
    val levelBefore: Int,

    /** 结算后等级。 */
    val levelAfter: Int,

    /** 星级档位数。 */
    val stars: Int,

    val maxCombo: Int,

    /** 是否击败魔王。 */
    val bossWin: Boolean = false,

    /** 本轮是否为错题重练。 */
    val wrongRetry: Boolean = false,

    /** 结算时新增的材料。 */
    val materials: List<MaterialGain> = emptyList(),
) {
    /** 本轮是否升级。 */
    val leveledUp: Boolean get() = levelAfter > levelBefore

    /** 升级级数（levelAfter - levelBefore）。 */
    val levelsGained: Int get() = levelAfter - levelBefore

    /** 结算后的等级推导。 */
    val levelInfoAfter: LevelInfo get() = RewardEngine.levelInfo(totalXpAfter)

    /** 结算前的等级推导。 */
    val levelInfoBefore: LevelInfo get() = RewardEngine.levelInfo(totalXpBefore)
}
