package com.wj.kidsmath.ui

import androidx.compose.ui.graphics.Color

/** 一个区域的整套视觉：上下渐变色、强调色、光晕色、装饰图案与飘落粒子。 */
data class AreaLook(
    val top: Color,
    val bottom: Color,
    val accent: Color,
    val aura: Color,
    val motif: StageMotif,
    val particle: StageParticle,
)
