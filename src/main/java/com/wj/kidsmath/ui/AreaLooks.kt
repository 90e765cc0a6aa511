/*
 * Maps an area number to one of ten fixed visual themes held in a private list. of() is the only
 * entry point, and it clamps and wraps the index, so every Int picks a theme and none throws.
 */
package com.wj.kidsmath.ui

import androidx.compose.ui.graphics.Color

/** 按区域编号取 [AreaLook]；编号小于 1 时取第一个，超过十个区域时循环复用。 */
object AreaLooks {

    /**
     * List order is the area order. Position 0 serves area 1, and the cycle repeats every ten
     * areas, so inserting or reordering an entry changes the theme of every later area.
     */
    private val LOOKS = listOf(
        // 草地
        AreaLook(Color(0xFFFFFCF0), Color(0xFFDDF2D2), Color(0xFF5FAE56), Color(0xFF9BDD7E), StageMotif.GRASS, StageParticle.LEAF),
        // 沙丘
        AreaLook(Color(0xFFFFF8E7), Color(0xFFF5DDAF), Color(0xFFD89A3A), Color(0xFFF2C56A), StageMotif.DUNES, StageParticle.SAND),
        // 冰原
        AreaLook(Color(0xFFF5FCFF), Color(0xFFD7EFFA), Color(0xFF55B4D8), Color(0xFFA6E0F5), StageMotif.ICE, StageParticle.SNOW),
        // 熔岩
        AreaLook(Color(0xFFFFF1E8), Color(0xFFFFD5C0), Color(0xFFE15A3A), Color(0xFFFF9A6B), StageMotif.LAVA, StageParticle.EMBER),
        // 树林
        AreaLook(Color(0xFFF3FBF0), Color(0xFFD2EBCA), Color(0xFF3F9A5A), Color(0xFF7FCB8C), StageMotif.TREES, StageParticle.FIREFLY),
        // 芦苇
        AreaLook(Color(0xFFF5FBF1), Color(0xFFD8EAD5), Color(0xFF7A9E4E), Color(0xFFA9C77A), StageMotif.REEDS, StageParticle.BUBBLE_GREEN),
        // 岩石
        AreaLook(Color(0xFFFFF6EC), Color(0xFFEFD7BE), Color(0xFFC77B45), Color(0xFFE0A97A), StageMotif.ROCKS, StageParticle.DUST),
        // 云朵
        AreaLook(Color(0xFFF2FAFF), Color(0xFFD7ECFF), Color(0xFF4FA8E0), Color(0xFF91CDF5), StageMotif.CLOUDS, StageParticle.CLOUD),
        // 海浪
        AreaLook(Color(0xFFEEFAFE), Color(0xFFCAE7F5), Color(0xFF2E8FB8), Color(0xFF74C7E3), StageMotif.WAVES, StageParticle.BUBBLE_BLUE),
        // 星空
        AreaLook(Color(0xFFF8F3FF), Color(0xFFE1D7FA), Color(0xFF8B6FD6), Color(0xFFB9A4F0), StageMotif.STARS, StageParticle.STAR),
    )

    /**
     * Worked numbers: area 1 gives index 0 (grass), area 10 gives index 9 (stars), area 11 gives
     * 10 % 10 = 0 (grass again), and areas 0 or -3 are coerced to index 0.
     */
    fun of(areaNumber: Int): AreaLook = LOOKS[(areaNumber - 1).coerceAtLeast(0) % LOOKS.size]
}
