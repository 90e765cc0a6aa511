/*
 * Derives a boss's display title from its position. tierOf groups every 11 positions into one
 * tier, and labelOf and badgeOf turn that tier into text. baseName prefixes a final boss's name
 * with its area name.
 */
package com.wj.kidsmath.engine

/**
 * Boss 头衔：每 11 关升一档。
 *
 * 档位 1 = 常规（无前缀）/ 档位 2 = 精英 / 档位 3 = 首领 / 档位 4+ = 传说 ★N。
 */
object BossTitleCatalog {
    /** 关位 → 档位（1..N，N 随关位增长而增长） */
    fun tierOf(index: Int): Int = (index - 1).coerceAtLeast(0) / 11 + 1

    /** 档位头衔名；档位 1 为空。 */
    fun labelOf(index: Int): String = when (val tier = tierOf(index)) {
        // Positions 1 to 11, and anything below 1, fall in tier 1. For example, position 34 gives
        // 33 / 11 + 1 = 4, which reaches the else branch as ★1.
        1 -> ""
        2 -> "精英"
        3 -> "首领"
        else -> "传说 ★${tier - 3}"
    }

    /** 该关是否为精英：档位 2 及以上。 */
    fun isElite(index: Int): Boolean = tierOf(index) >= 2

    /** 角标：普通关即头衔；终 Boss 为"关底"，有头衔时接在其后。 */
    fun badgeOf(index: Int): String {
        val label = labelOf(index)
        if (AreaCatalog.isFinalBoss(index)) return if (label.isEmpty()) "关底" else "关底 · $label"
        return label
    }

    /** 该关基底名（不含头衔）；终 Boss 前加区域名。 */
    fun baseName(index: Int): String {
        val boss = BossCatalog.of(index)
        return if (boss.isFinal) {
            val area = AreaCatalog.of(index)
            "${area.name} · ${boss.name}"
        } else boss.name
    }
}
