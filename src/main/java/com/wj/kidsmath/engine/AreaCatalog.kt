/*
 * Maps 1-based tower fight indices onto areas of eleven fights each, where the eleventh fight of
 * each area is its boss, and picks the area's theme by cycling through a ten-entry list.
 * areaNumber and positionInArea clamp indices below 1 so that they count as fight 1 of area 1.
 * firstIndex and lastIndex clamp area numbers below 1 to area 1. Every function is a pure
 * calculation over the constants and the theme table.
 */
package com.wj.kidsmath.engine

/**
 * 地图「大区」目录
 *
 * ── 设计 ──
 * 爬塔关卡按 1-based 序号编号，没有上限：
 *   分区：每 [FIGHTS_PER_AREA] 关为一个大区（大区 N = bossIndex (N-1)*[FIGHTS_PER_AREA]+1 .. N*[FIGHTS_PER_AREA]）。
 *   关 11 / 22 / 33 … = 大区 Boss。
 *   [AREAS] 十个主题循环：草原→沙漠→冰川→火山→森林→沼泽→峡谷→天空→深海→星界→草原→…
 *   [BossCatalog] 通过同样的编号循环怪物/Boss名，无需硬编码上限。
 */
object AreaCatalog {

    /** 每个大区的普通怪物数量（大区 Boss 是第 [FIGHTS_PER_AREA] 个） */
    const val BOSSES_PER_AREA = 10

    /** 每个大区的总战斗数（普通 + 大区 Boss） */
    const val FIGHTS_PER_AREA = BOSSES_PER_AREA + 1  // 11

    /** 每个大区的 Boss 数量 */
    const val FINAL_BOSSES_PER_AREA = 1

    // ── 大区→主题 映射（循环使用）──
    // 顺序：草原→沙漠→冰川→火山→森林→沼泽→峡谷→天空→深海→星界 → 循环
    private val AREAS = listOf(
        Triple("草原", "🌾", "草原英雄"),
        Triple("沙漠", "🏜️", "沙漠行者"),
        Triple("冰川", "🧊", "冰川勇者"),
        Triple("火山", "🌋", "火山斗士"),
        Triple("森林", "🌲", "森林守护"),
        Triple("沼泽", "🐸", "沼泽猎手"),
        Triple("峡谷", "🏞️", "峡谷先锋"),
        Triple("天空", "☁️", "天空骑士"),
        Triple("深海", "🌊", "深海霸主"),
        Triple("星界", "✨", "星界传说"),
    )

    /** bossIndex 所属大区序号（1-based：第 1–11 关 = 大区 1，第 12–22 关 = 大区 2，…） */
    fun areaNumber(bossIndex: Int): Int =
        (bossIndex - 1).coerceAtLeast(0) / FIGHTS_PER_AREA + 1

    /** bossIndex 在本大区内的位置（1-based；= [FIGHTS_PER_AREA] 即为大区 Boss） */
    fun positionInArea(bossIndex: Int): Int =
        (bossIndex - 1).coerceAtLeast(0) % FIGHTS_PER_AREA + 1

    /** 是否为某大区的 Boss（位置 = [FIGHTS_PER_AREA]，即 11/22/33 …） */
    fun isFinalBoss(bossIndex: Int): Boolean = positionInArea(bossIndex) == FIGHTS_PER_AREA

    /** 给定大区序号，返回该大区第一个爬塔关的序号 */
    fun firstIndex(areaNumber: Int): Int = (areaNumber.coerceAtLeast(1) - 1) * FIGHTS_PER_AREA + 1

    /** 给定大区序号，返回该大区最后一个爬塔关（Boss）的序号 */
    fun lastIndex(areaNumber: Int): Int = areaNumber.coerceAtLeast(1) * FIGHTS_PER_AREA

    /** 该 bossIndex 所属大区详情 */
    fun of(bossIndex: Int): Area {
        // For example, bossIndex 23 gives (22 / 11) + 1 = area 3, and bossIndex 22 gives area 2 as
        // that area's boss.
        val n = areaNumber(bossIndex)
        // Themes wrap every ten areas, so area 11 uses (11 - 1) % 10 = 0, the first entry again,
        // and any area number of 1 or more yields a valid list index.
        val (name, emoji, title) = AREAS[(n - 1) % AREAS.size]
        return Area(n, name, emoji, title)
    }
}
