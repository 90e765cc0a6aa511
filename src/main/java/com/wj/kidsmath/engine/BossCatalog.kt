/*
 * Builds the boss for a tower index. of() asks AreaCatalog whether the index is an area's last
 * fight. If it is, the name comes from a ten-entry list cycled by area number and HP is scaled by
 * 5/4. Otherwise the name comes from the monster at that position within the area. HP and attack
 * grow linearly with the index, and indices below 1 are treated as 1.
 */
package com.wj.kidsmath.engine

/**
 * Boss 数值曲线 + 怪物
 *
 * 普通怪物按其在大区内的位置分配，各大区循环使用。
 * 大区 Boss（每大区第 [AreaCatalog.FIGHTS_PER_AREA] 关）按大区序号循环分配独立的名称。
 *
 * 属性按 index 编号增长。
 */
object BossCatalog {

    // ── 普通怪物池（按大区内位置分配）──
    private val MONSTERS = listOf(
        "偷懒虫" to "👾",
        "借位兽" to "🦖",
        "乱数怪" to "🐙",
        "粗心鬼" to "👻",
        "进位龙" to "🐲",
        "错号妖" to "👹",
        "时间蝎" to "🦂",
        "数字鲨" to "🦈",
        "暗影鳄" to "🐊",
        "迷雾蛛" to "🕷️",
    )

    // ── 大区 Boss（按大区序号循环分配）──
    private val FINAL_BOSSES = listOf(
        "剑齿虎" to "🐯",
        "黑猩猩" to "🦍",
        "霸王龙" to "🦖",
        "狂暴霸王龙" to "🐲",
        "猛犸巨象" to "🦣",
        "毒沼巨蟒" to "🐍",
        "岩甲角龙" to "🦏",
        "雷翼龙王" to "🦅",
        "深渊沧龙" to "🐋",
        "星核暴君" to "🐉",
    )

    /** 普通 Boss 生命值：hp = 120 + (index-1) × 20 */
    fun hpFor(index: Int): Int {
        val u = (index - 1).coerceAtLeast(0)
        // For example, index 12 gives 120 + 11 × 20 = 340.
        return 120 + u * 20
    }

    /** 普通 Boss 攻击力：attack = 8 + (index-1) × 2 */
    fun attackFor(index: Int): Int {
        val u = (index - 1).coerceAtLeast(0)
        // For example, index 12 gives 8 + 11 × 2 = 30.
        return 8 + u * 2
    }

    /** 大区 Boss 生命值：普通 Boss hp 的 1.25 倍 */
    fun finalHpFor(index: Int): Int = hpFor(index) * 5 / 4

    /** 大区 Boss 攻击力：同普通 Boss */
    fun finalAttackFor(index: Int): Int = attackFor(index)

    /** 大区 Boss 名称（循环分配）*/
    fun finalNameOf(areaNumber: Int): String = finalBossOf(areaNumber).first
    fun finalEmojiOf(areaNumber: Int): String = finalBossOf(areaNumber).second

    private fun finalBossOf(areaNumber: Int): Pair<String, String> {
        // Area 11 wraps to the first entry because 10 % 10 = 0.
        return FINAL_BOSSES[(areaNumber.coerceAtLeast(1) - 1) % FINAL_BOSSES.size]
    }

    fun of(index: Int): Boss {
        val i = index.coerceAtLeast(1)
        // For example, index 11 gets hpFor 320 scaled to 320 × 5 / 4 = 400, attack 28, and the
        // first final-boss name, since it belongs to area 1.
        if (AreaCatalog.isFinalBoss(i)) {
            val area = AreaCatalog.areaNumber(i)
            return Boss(
                index = i,
                name = finalNameOf(area),
                emoji = finalEmojiOf(area),
                maxHp = finalHpFor(i),
                attack = finalAttackFor(i),
                isFinal = true,
            )
        }
        // Here the position is only 1 to 10 because position 11 returned above, so the lookup
        // always falls within the ten monsters.
        val (name, emoji) = MONSTERS[AreaCatalog.positionInArea(i) - 1]
        return Boss(index = i, name = name, emoji = emoji, maxHp = hpFor(i), attack = attackFor(i))
    }

    /** 普通 Boss 胜利奖励 */
    const val WIN_STARDUST = 1
    const val WIN_MATERIALS = 5

    /** 大区 Boss 胜利奖励 */
    const val FINAL_WIN_STARDUST = 5
    const val FINAL_WIN_MATERIALS = 20
}
