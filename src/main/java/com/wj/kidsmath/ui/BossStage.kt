/*
 * Draws a boss fight's animated backdrop and a pulsing ring behind the boss with Compose Canvas.
 * BossStage gets an area look from the area number and paints layers back to front in one Canvas,
 * so each later layer sits over the earlier ones. Both composables take their motion from an
 * infinite transition; when reduceMotion is set they use a fixed value instead, so the picture
 * holds still. The private DrawScope helpers take the look plus the canvas width and height and
 * place every shape as a fraction of them, so the drawing scales with the canvas.
 */
package com.wj.kidsmath.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * BOSS 战斗舞台背景。
 *
 * 在区域色渐变上依次画出地形装饰、阶段（act）色调、聚光和飘动的粒子，
 * 全部画在同一个 Compose Canvas 里。
 */
@Composable
fun BossStage(
    areaNumber: Int,
    act: Int,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // The look supplies every colour, motif and particle kind below, and each helper receives it.
    val look = AreaLooks.of(areaNumber)
    // 以 12 秒为周期推动粒子的相位；减少动画时用固定值。
    val tr = rememberInfiniteTransition(label = "bossStage")
    // drift runs linearly from 0 to 1 over 12 seconds; Restart makes it jump straight back to 0
    // instead of running backward.
    val drift by tr.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart),
        label = "stageDrift"
    )
    // The transition is still created under reduceMotion; only its value is ignored, which freezes
    // the particles at the pose for t = 0.35.
    val t = if (reduceMotion) 0.35f else drift
    // Paint order: gradient, ground band from 56% of height down to the bottom, motif, act tint
    // only when act is above 0, spotlight, then particles on top.
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // -- base stage color ------------------------------------------------------------
        drawRect(Brush.verticalGradient(listOf(look.top, look.bottom)))
        // -- ground band ---------------------------------------------------------------
        drawRect(
            look.accent.copy(alpha = 0.045f),
            topLeft = Offset(0f, h * 0.56f),
            size = Size(w, h * 0.44f),
        )
        // -- landmark --------------------------------------------------------------------
        drawMotif(look, w, h)
        // -- act tint --------------------------------------------------------------------
        if (act > 0) drawActTint(look, act, w, h)
        // -- arena spotlight -------------------------------------------------------------
        drawSpotlight(look, w, h)
        // -- air particles ------------------------------------------------------------
        drawParticles(look, w, h, t)
    }
}

/**
 * 画在 BOSS 身后的脉动光环。
 *
 * act 为 0 及以下时什么也不画；act 越大，内圈越大。
 */
@Composable
fun BossAura(
    act: Int,
    look: AreaLook,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returns before creating the transition, so at act 0 or below nothing is drawn and nothing
    // animates.
    if (act <= 0) return
    val tr = rememberInfiniteTransition(label = "bossAura")
    // pulse swings from 0.35 to 0.95 and back, 900 ms each way.
    val pulse by tr.animateFloat(
        0.35f, 0.95f,
        infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        label = "auraPulse"
    )
    // 0.6 lies inside the pulse range, so reduced motion shows a mid-strength ring.
    val p = if (reduceMotion) 0.6f else pulse
    Canvas(modifier.size(166.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // r is half the shorter side, so the 0.92r outer ring fits inside the square.
        val r = minOf(size.width, size.height) / 2f
        // Outer aura ring plus an inner accent ring that grows with the act.
        drawCircle(look.aura.copy(alpha = 0.14f + 0.10f * p), radius = r * 0.92f, center = c, style = Stroke(width = 4.dp.toPx()))
        // Outer alpha ranges from 0.175 to 0.235 with the pulse. The inner radius is r·(0.72 +
        // 0.04·act): act 1 gives 0.76r, act 3 gives 0.84r, and act 5 gives 0.92r, the same radius
        // as the outer ring.
        drawCircle(look.accent.copy(alpha = 0.10f + 0.08f * p), radius = r * (0.72f + act * 0.04f), center = c, style = Stroke(width = 2.dp.toPx()))
    }
}

/** 照亮题目上方空间的顶部光晕。 */
private fun DrawScope.drawSpotlight(look: AreaLook, w: Float, h: Float) {
    // The glow is centred at 30% of height with radius 0.66w, so on a wide canvas it reaches past
    // the edges.
    val c = Offset(w / 2f, h * 0.30f)
    val rr = w * 0.66f
    // The gradient radius equals the circle radius, so the glow fades to fully transparent exactly
    // at the circle's edge.
    drawCircle(
        Brush.radialGradient(listOf(Color.White.copy(alpha = 0.48f), look.top.copy(alpha = 0f)), center = c, radius = rr),
        radius = rr, center = c
    )
}

/** act 越高越浓的边缘色调；act 为 2 及以上时用红色。 */
private fun DrawScope.drawActTint(look: AreaLook, act: Int, w: Float, h: Float) {
    // Act 2 and above always use this fixed red; act 1 uses the area accent.
    val v = if (act >= 2) Color(0xFFB23A2A) else look.accent
    // The gradient is transparent at the centre and darkest toward the edges. Its edge alpha is
    // 0.06 + 0.05·act: 0.11 at act 1, 0.16 at act 2, 0.21 at act 3. Without a size, the rect
    // covers the whole draw area.
    drawRect(
        Brush.radialGradient(
            listOf(v.copy(alpha = 0f), v.copy(alpha = 0.06f + 0.05f * act)),
            center = Offset(w / 2f, h / 2f), radius = kotlin.math.max(w, h) * 0.76f
        )
    )
}

/** 按区域图案画的地形装饰。 */
private fun DrawScope.drawMotif(look: AreaLook, w: Float, h: Float) {
    val a = look.accent
    when (look.motif) {
        StageMotif.GRASS -> {   // 草原：圆丘 + 沿底边排开的草叶
            // Both ovals start left of the canvas and run below its bottom (0.78 + 0.45 = 1.23 of
            // h), so only their top arcs show as hills.
            drawOval(a.copy(alpha = 0.10f), Offset(-w * 0.16f, h * 0.78f), Size(w * 0.90f, h * 0.45f))
            drawOval(a.copy(alpha = 0.075f), Offset(w * 0.42f, h * 0.83f), Size(w * 0.82f, h * 0.40f))
            // 沿底边的草叶
            for (i in 0 until 12) {
                // i·w/11 spaces the 12 blades from x = 0 to x = w inclusive.
                val x = i * w / 11f
                val by = h * 0.97f
                // (i·37) % 5 cycles 0, 2, 4, 1, 3, giving blade heights from 3.5% to 6.5% of h.
                val hh = h * (0.035f + 0.03f * ((i * 37) % 5) / 4f)   // 让草叶长短不一
                drawLine(a.copy(alpha = 0.22f), Offset(x, by), Offset(x + w * 0.008f, by - hh),
                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            }
        }
        StageMotif.DUNES -> {   // 沙漠：向两边沉下去的两座沙丘
            // These ovals also run past the bottom edge, so only their crests show.
            drawOval(a.copy(alpha = 0.12f), Offset(-w * 0.28f, h * 0.74f), Size(w * 1.00f, h * 0.45f))
            drawOval(a.copy(alpha = 0.09f), Offset(w * 0.32f, h * 0.82f), Size(w * 0.98f, h * 0.38f))
            // 一道沙脊
            drawLine(a.copy(alpha = 0.16f), Offset(w * 0.08f, h * 0.83f), Offset(w * 0.42f, h * 0.76f),
                strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        }
        StageMotif.ICE -> {     // 冰原：沿底边排开的尖冰块
            for (i in 0 until 5) {
                // Peaks sit at 0.10, 0.30, 0.50, 0.70 and 0.90 of w. Each triangle is 0.14w wide
                // on a base at 98% of h; odd indices are 0.16h tall and even ones 0.12h.
                val x = (0.10f + i * 0.20f) * w
                val hh = h * (0.12f + 0.04f * (i % 2))
                val p = Path().apply {
                    moveTo(x - w * 0.07f, h * 0.98f); lineTo(x, h * 0.98f - hh)
                    lineTo(x + w * 0.07f, h * 0.98f); close()
                }
                // The same path is filled white first and then outlined in the accent colour.
                drawPath(p, Color.White.copy(alpha = 0.48f))
                drawPath(p, a.copy(alpha = 0.22f), style = Stroke(2.dp.toPx()))
            }
        }
        StageMotif.LAVA -> {    // 熔岩洞：底部的熔岩池和发光的热气
            // The pool spans from -0.12w to 1.12w, wider than the canvas.
            drawOval(a.copy(alpha = 0.14f), Offset(-w * 0.12f, h * 0.80f), Size(w * 1.24f, h * 0.36f))
            // 靠近地面的小热气光球
            for (i in 0 until 6) {
                val flx = (0.10f + i * 0.16f) * w
                val fly = h * (0.88f + 0.02f * (i % 2))
                // Glows sit at x = 0.10 to 0.90 of w in steps of 0.16, alternate between 88% and
                // 90% of h, and have radii of 5, 8 and 11 dp by i % 3.
                drawCircle(Color(0xFFFFB347).copy(alpha = 0.24f), radius = 5.dp.toPx() + 3.dp.toPx() * (i % 3), center = Offset(flx, fly))
            }
        }
        StageMotif.TREES -> {   // 森林：立在两侧的四棵树
            for (i in 0 until 4) {
                // Even i gives 0.10w and 0.20w, odd i gives 0.875w and 0.945w: two trees on each
                // side.
                val x = w * (if (i % 2 == 0) 0.10f + i * 0.05f else 0.84f + i * 0.035f)
                val by = h * 0.96f
                // The trunk is the lower 36% of th. The crown base sits at 34% of th, so crown and
                // trunk overlap slightly.
                val th = h * (0.18f + 0.03f * (i % 2))
                // 树干
                drawRect(a.copy(alpha = 0.18f), Offset(x - 3.dp.toPx(), by - th * 0.36f),
                    Size(6.dp.toPx(), th * 0.36f))
                // 三角形树冠
                val crown = Path().apply {
                    moveTo(x, by - th); lineTo(x - w * 0.06f, by - th * 0.34f)
                    lineTo(x + w * 0.06f, by - th * 0.34f); close()
                }
                drawPath(crown, a.copy(alpha = 0.16f))
            }
        }
        StageMotif.REEDS -> {   // 水渠与湿地：细芦苇秆和穗
            for (i in 0 until 16) {
                // Stems run from 0.04w to 0.94w.
                val x = w * (0.04f + i * 0.06f)
                // (i·7) % 3 cycles 0, 1, 2, giving heights of 6%, 10% and 14% of h.
                val hh = h * (0.06f + 0.04f * ((i * 7) % 3))
                drawLine(a.copy(alpha = 0.18f), Offset(x, h * 0.98f), Offset(x + w * 0.004f, h * 0.98f - hh),
                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                // The 4×9 dp seed head is centred on x, not on the slanted tip. Its top is 5 dp
                // above the tip, so it overlaps the stem.
                drawOval(a.copy(alpha = 0.14f), Offset(x - 2.dp.toPx(), h * 0.98f - hh - 5.dp.toPx()), Size(4.dp.toPx(), 9.dp.toPx()))
            }
        }
        StageMotif.ROCKS -> {   // 山地：沿地面摆放的岩石
            for (i in 0 until 4) {
                // Rocks are centred at 0.10, 0.35, 0.60 and 0.85 of w.
                val x = (0.10f + i * 0.25f) * w
                val rw = w * (0.18f + 0.05f * (i % 2))
                val hh = h * (0.10f + 0.04f * (i % 3))
                val p = Path().apply {
                    // The left shoulder is at full height hh and the right at 0.8·hh, which makes
                    // each rock lean.
                    moveTo(x - rw / 2f, h * 0.98f); lineTo(x - rw / 3f, h * 0.98f - hh)
                    lineTo(x + rw / 3f, h * 0.98f - hh * 0.8f); lineTo(x + rw / 2f, h * 0.98f); close()
                }
                drawPath(p, a.copy(alpha = 0.12f))
            }
        }
        StageMotif.CLOUDS -> {  // 天空：松散聚在一起、上下略有错开的圆团云朵
            for (i in 0 until 3) {
                // Clusters sit at 0.15, 0.50 and 0.85 of w, and the middle one is lowered by
                // 0.03h.
                val x = w * (0.15f + i * 0.35f)
                val y = h * (0.12f + 0.03f * (i % 2))
                drawCircle(Color.White.copy(alpha = 0.52f), radius = w * 0.09f, center = Offset(x, y))
                drawCircle(Color.White.copy(alpha = 0.42f), radius = w * 0.07f, center = Offset(x + w * 0.08f, y + 4.dp.toPx()))
                drawCircle(Color.White.copy(alpha = 0.38f), radius = w * 0.06f, center = Offset(x - w * 0.07f, y + 6.dp.toPx()))
            }
        }
        StageMotif.WAVES -> {   // 大海与地平线：底部的波浪
            for (i in 0 until 3) {
                // Wave lines sit at 76%, 84% and 92% of h.
                val y = h * (0.76f + i * 0.08f)
                val p = Path().apply {
                    moveTo(0f, y)
                    var x = 0f
                    // Each hump is 0.12w wide and the loop runs while x < w: nine humps, the last
                    // ending at 1.08w, past the right edge.
                    while (x < w) {
                        quadraticTo(x + w * 0.06f, y - 14.dp.toPx(), x + w * 0.12f, y)
                        x += w * 0.12f
                    }
                }
                // The path is left open and stroked only, so it shows as a line.
                drawPath(p, a.copy(alpha = 0.12f), style = Stroke(2.dp.toPx()))
            }
        }
        StageMotif.STARS -> {   // 星空：一道大圆弧和闪烁的星星
            // 右上方的一道大圆弧
            drawCircle(a.copy(alpha = 0.06f), radius = w * 0.42f, center = Offset(w * 0.82f, h * 0.18f), style = Stroke(2.dp.toPx()))
            // 散在上方 70% 内的星星，每四颗一个十字闪光
            for (i in 0 until 15) {
                // Fractional parts of i·0.618 and i·0.377 scatter the stars. Radii cycle through
                // 1.5, 2.3 and 3.1 dp.
                val x = w * ((i * 0.618f) % 1f)
                val y = ((i * 0.377f) % 1f) * h * 0.7f
                val r = 1.5.dp.toPx() + 0.8.dp.toPx() * (i % 3)
                drawCircle(Color.White.copy(alpha = 0.8f), radius = r, center = Offset(x, y))
                // Stars 0, 4, 8 and 12 get a cross whose arms reach 3r on each side.
                if (i % 4 == 0) drawLine(Color.White.copy(alpha = 0.45f), Offset(x - r * 3f, y), Offset(x + r * 3f, y), strokeWidth = 1.dp.toPx())
                if (i % 4 == 0) drawLine(Color.White.copy(alpha = 0.45f), Offset(x, y - r * 3f), Offset(x, y + r * 3f), strokeWidth = 1.dp.toPx())
            }
        }
    }
}

/**
 * 12 个飘动的小粒子，随 [t] 纵向流动；
 * 水泡、萤火虫、星星和云朵向上飘，其余向下落。
 */
private fun DrawScope.drawParticles(look: AreaLook, w: Float, h: Float, t: Float) {
    val count = 12
    // One check on the look's particle kind sets the direction for all 12 particles.
    val risingParticles = look.particle in setOf(
        StageParticle.BUBBLE_GREEN, StageParticle.BUBBLE_BLUE, StageParticle.FIREFLY,
        StageParticle.STAR, StageParticle.CLOUD,
    )       // 水泡、萤火虫、星星、云朵向上飘
    for (i in 0 until count) {
        // 错开每个粒子的相位，免得挤在一处。
        val phase = (i * 0.271f + t) % 1f
        // For example, i = 1 gives 0.618 and i = 2 gives 0.236.
        val seedX = ((i * 0.618f) % 1f)                 // 用黄金比把横向位置均匀散开
        val x = seedX * w
        var y = phase * h
        // Mirroring makes y shrink as the phase grows, so the particle rises.
        if (risingParticles) y = h - y   // 翻转相位，让粒子向上飘。
        when (look.particle) {
            StageParticle.BUBBLE_GREEN -> drawCircle(look.accent.copy(alpha = 0.30f), radius = 4.dp.toPx(), center = Offset(x, y), style = Stroke(1.dp.toPx()))
            StageParticle.BUBBLE_BLUE -> drawCircle(Color(0xFF6FC6E8).copy(alpha = 0.35f), radius = 4.dp.toPx(), center = Offset(x, y), style = Stroke(1.dp.toPx()))
            StageParticle.FIREFLY -> {
                drawCircle(Color(0xFFFFE066).copy(alpha = 0.7f), radius = 2.dp.toPx(), center = Offset(x, y))
            }
            StageParticle.STAR -> {
                drawCircle(Color.White.copy(alpha = 0.7f), radius = 1.5.dp.toPx(), center = Offset(x, y))
                drawLine(Color.White.copy(alpha = 0.3f), Offset(x - 4.dp.toPx(), y), Offset(x + 4.dp.toPx(), y), strokeWidth = 1.dp.toPx())
            }
            StageParticle.CLOUD -> {
                drawCircle(Color.White.copy(alpha = 0.35f), radius = 8.dp.toPx(), center = Offset(x, y))
                drawCircle(Color.White.copy(alpha = 0.25f), radius = 5.dp.toPx(), center = Offset(x + 6.dp.toPx(), y + 2.dp.toPx()))
            }
            StageParticle.LEAF -> {
                // Here (x, y) is the leaf's top-left corner, not its centre as in the other
                // branches.
                drawOval(look.accent.copy(alpha = 0.25f), topLeft = Offset(x, y), size = Size(6.dp.toPx(), 3.dp.toPx()))
            }
            StageParticle.SAND -> {
                drawCircle(look.accent.copy(alpha = 0.35f), radius = 1.5.dp.toPx(), center = Offset(x, y))
            }
            StageParticle.SNOW   -> drawCircle(Color.White.copy(alpha = 0.8f), radius = 2.dp.toPx(), center = Offset(x, y))
            StageParticle.EMBER -> {
                // A faint wide glow is drawn first, and the brighter small core goes on top.
                drawCircle(Color(0xFFFF8A5C).copy(alpha = 0.28f), radius = 3.dp.toPx(), center = Offset(x, y))
                drawCircle(Color(0xFFFFD34D).copy(alpha = 0.6f), radius = 1.2.dp.toPx(), center = Offset(x, y))
            }
            StageParticle.DUST   -> drawCircle(look.accent.copy(alpha = 0.25f), radius = 1.2.dp.toPx(), center = Offset(x, y))
        }
    }
}
