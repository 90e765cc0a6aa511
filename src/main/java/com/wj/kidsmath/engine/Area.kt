package com.wj.kidsmath.engine

/**
 * 地图「大区」
 *
 * 爬塔流程：
 *   1–11   草原 🌾
 *   12–22  沙漠 🏜
 *   23–33  冰川 🧊
 *   34–44  火山 🌋
 *   …        （以此类推，循环使用 AreaCatalog.AREAS）
 */
data class Area(
    val number: Int,   // 1, 2, 3, …（大区序号）
    val name: String,  // "草原"
    val emoji: String, // "🌾"
    val title: String, // "草原英雄"
)
