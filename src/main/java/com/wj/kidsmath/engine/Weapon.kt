/*
 * Fixed string IDs, labels and emoji for the sword and its material.
 */
package com.wj.kidsmath.engine

/**
 * 武器「橙光剑」及其材料的展示常量。
 */
object Weapon {
    const val ID = "orange_sword"
    const val EMOJI = "⚔️"
    const val LABEL = "橙光剑"
    const val MATERIAL_ID = "iron"
    const val MATERIAL_NAME = "橙铁"
    const val MATERIAL_EMOJI = "🔶"
}
