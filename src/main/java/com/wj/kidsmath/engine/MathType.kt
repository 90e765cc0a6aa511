/*
 * Lists the practice question types with their display text, emoji, sample, table flag and colour,
 * and resolves a stored string id back to its entry.
 */
package com.wj.kidsmath.engine

/** 题型枚举。*/
enum class MathType(
    val id: String,
    val label: String,
    val emoji: String,
    val sample: String,
    val hasTables: Boolean,   // 是否支持"表内限定"
    val color: TypeColor
) {
    ADD10("add10", "10 以内加减", "🍎", "3 + 5 = ?", false, TypeColor.CORAL),
    ADD20("add20", "20 以内加减", "🐟", "8 + 7 = ?", false, TypeColor.SKY),
    TWO_ONE("twoOne", "两位数±一位数", "🚗", "34 + 7 = ?", false, TypeColor.SUN),
    TWO_TWO("twoTwo", "两位数±两位数", "🚀", "45 + 27 = ?", false, TypeColor.GRAPE),
    MULT("mult", "乘法口诀", "🍭", "7 × 8 = ?", true, TypeColor.PINK),
    DIV("div", "表内除法", "🎈", "56 ÷ 7 = ?", true, TypeColor.MINT),
    CHAIN("chain", "连加连减", "🐤", "6 + 5 - 3 = ?", false, TypeColor.CORAL);

    companion object {
        /**
         * Matching on id is exact, and an unknown id returns null.
         */
        fun byId(id: String): MathType? = entries.firstOrNull { it.id == id }
    }
}
