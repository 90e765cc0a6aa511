/*
 * Draws a burst of falling confetti over the whole area each time the trigger changes. The trigger
 * seeds the random particle layout, so the same trigger value always gives the same burst. One
 * shared Animatable runs from 0 to 1 over 2.6 seconds, and the Canvas turns that single progress
 * value into each particle's fall, sway, fade and spin.
 */
package com.wj.kidsmath.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.sin
import kotlin.random.Random

/** 一个彩纸碎片粒子：起始横向位置、延迟出现、颜色、形状、旋转。 */
private class Particle(
    val x: Float,        // 归一化水平起点 0..1
    val size: Float,     // 像素尺寸
    val color: Color,
    val delay: Float,    // 出现延迟（动画进度 0..1）
    val duration: Float, // 下落时长（动画进度）
    val round: Boolean,
    val spin: Float,     // 全程旋转角度（度）
)

private val ConfettiColors = listOf(
    Color(0xFFFF8A5C), Color(0xFF53C7F5), Color(0xFFFFD34D),
    Color(0xFF69D9A5), Color(0xFFB394E8), Color(0xFFFF8FAE),
)

/**
 * 庆祝彩纸。每次 [trigger] 值变化就重新播一轮，从上到下洒落彩色碎片；[trigger] 不大于 0 时不绘制。
 *  - [big] 为 true 时碎片更多、尺寸更大。
 *  - [enabled] 为 false 时不绘制。
 */
@Composable
fun Confetti(trigger: Int, modifier: Modifier = Modifier, big: Boolean = false, enabled: Boolean = true) {
    if (!enabled) return
    if (trigger <= 0) return
    /**
     * Keyed on trigger, so the list is rebuilt only when trigger changes, not on every
     * recomposition.
     */
    val particles = remember(trigger) {
        val rnd = Random(trigger)
        val count = if (big) 70 else 22
        List(count) {
            Particle(
                x = rnd.nextFloat(),
                size = if (big) 8f + rnd.nextFloat() * 8f else 6f + rnd.nextFloat() * 6f,
                color = ConfettiColors[rnd.nextInt(ConfettiColors.size)],
                delay = rnd.nextFloat() * 0.18f,
                duration = 0.55f + rnd.nextFloat() * 0.35f,
                round = rnd.nextFloat() < 0.4f,
                spin = (rnd.nextFloat() - 0.5f) * 720f,
            )
        }
    }
    val progress = remember(trigger) { Animatable(0f) }
    /**
     * snapTo(0f) restarts the burst from the top before the 2600 ms linear run.
     */
    LaunchedEffect(trigger) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(2600, easing = LinearEasing))
    }
    Canvas(modifier = modifier.fillMaxSize()) {
        val t = progress.value
        // Nothing is drawn before the run starts or once it reaches 1, so the canvas is empty
        // after each burst.
        if (t <= 0f || t >= 1f) return@Canvas
        particles.forEach { p ->
            val local = ((t - p.delay) / p.duration).coerceIn(0f, 1f)
            if (local <= 0f) return@forEach
            // Falls from 8% above the top to 7% below the bottom, so pieces enter and leave
            // off-screen.
            val y = size.height * (-0.08f) + local * (size.height * 1.15f)
            val swayX = p.x * size.width + sin(local * 6f) * 24f
            // Fades quadratically, for example local 0.5 gives alpha 0.75.
            val alpha = (1f - local * local).coerceIn(0f, 1f)
            val rotation = p.spin * local
            // Rotating about the particle's own centre makes it spin in place rather than orbit
            // the canvas.
            rotate(rotation, pivot = Offset(swayX, y)) {
                if (p.round) {
                    drawCircle(p.color.copy(alpha = alpha), radius = p.size / 2f, center = Offset(swayX, y))
                } else {
                    drawRect(
                        p.color.copy(alpha = alpha),
                        topLeft = Offset(swayX - p.size / 2f, y - p.size / 2f),
                        size = Size(p.size, p.size),
                    )
                }
            }
        }
    }
}
