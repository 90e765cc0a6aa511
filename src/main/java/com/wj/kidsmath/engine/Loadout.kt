package com.wj.kidsmath.engine

/**
 * 装备面板的状态快照。
 *
 * - [weaponLevel] 武器等级，从 0 起步
 * - [materials]   持有的"通用材料"数量
 * - [progress]    材料累计进度的余数（达到掉落间隔后发放材料，剩余进度保留）
 * - [stardust]    持有的"星尘"数量（每颗可顶一份普通材料用于升级）
 */
data class Loadout(
    val weaponLevel: Int = 0,
    val materials: Int = 0,
    val progress: Int = 0,
    val stardust: Int = 0
) {
    /** 当前武器提供的总攻击加成 */
    val bonus: Int get() = LoadoutEngine.weaponBonus(weaponLevel)

    /** 升到下一级所需的"材料 + 星尘"总份数 */
    val cost: Int get() = LoadoutEngine.upgradeCost(weaponLevel)

    /** 材料 + 星尘总数是否足够升一级 */
    val canUpgrade: Boolean get() = materials + stardust >= cost

    /** 升一级实际会消耗的普通材料数（优先扣普通，剩余再扣星尘） */
    val materialUsed: Int get() = minOf(materials, cost)
}
