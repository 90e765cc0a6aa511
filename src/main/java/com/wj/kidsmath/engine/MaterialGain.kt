package com.wj.kidsmath.engine

/** 一次掉落结果：获得的材料名称、代表 emoji、数量。 */
data class MaterialGain(
    val name: String,
    val emoji: String,
    val count: Int
)
