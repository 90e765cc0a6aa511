package com.wj.kidsmath.engine

/**
 * 爬塔 Boss
 *
 * 普通怪物（共 [AreaCatalog.BOSSES_PER_AREA] 个/大区）。
 * 大区 Boss（每大区第 [AreaCatalog.FIGHTS_PER_AREA] 关，isFinal = true）。
 * bossIndex 按 1-based 编号，无硬上限；名称循环使用，数值随编号增长。
 *
 * 战斗在 [BattleSim] 中结算。
 */
data class Boss(
    val index: Int,            // 1-based，1-11 = 大区1
    val name: String,
    val emoji: String,
    val maxHp: Int,            // 最大生命值
    val attack: Int,           // 每回合伤害
    val isFinal: Boolean = false,  // 是否为大区 Boss
)
