/*
 * Compose widgets for reward feedback: a progress bar, a rising "+N" label, a falling damage
 * number and a level-up banner. Each one drives an Animatable or a visibility flag from a
 * LaunchedEffect keyed on one input, so a new key value restarts its animation. Progress runs from
 * 0 to 1 and is mapped every frame to width, offset, alpha or scale.
 */
package com.wj.kidsmath.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wj.kidsmath.engine.Magnitude
import com.wj.kidsmath.engine.Settlement
import kotlin.ranges.coerceIn

/**
 * 进度条：[fraction] 限制在 0..1；[animateFromZero] 时从 0 动画到目标值，否则直接跳到目标值。
 */
@Composable
fun XpBar(
    fraction: Float,
    modifier: Modifier = Modifier,
    height: Dp = 8.dp,
    track: Color = Color(0xFFF1E4D0),
    fill: Color = OrangeDeep,
    animateFromZero: Boolean = false,
) {
    // Out-of-range input is clamped, so 1.3 fills the bar completely and -0.2 shows it empty.
    val target = fraction.coerceIn(0f, 1f)
    // The Animatable is remembered without a key, so it survives recomposition and later targets
    // move from the currently shown value instead of resetting.
    val anim = remember {
        Animatable(if (animateFromZero) 0f else target)
    }
    // This reruns for every new target; with animateFromZero the first run goes from 0 to the
    // target over 720 ms, and later runs animate from wherever the bar currently is.
    LaunchedEffect(target) {
        if (animateFromZero) {
            anim.animateTo(
                target,
                tween(durationMillis = 720),
            )
        } else {
            anim.snapTo(target)
        }
    }
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(CircleShape)
            .background(track),
    ) {
        // The fill is a full-height child whose width is the animated fraction of the track's
        // width.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(anim.value.coerceIn(0f, 1f))
                .clip(CircleShape)
                .background(fill),
        )
    }
}

/**
 * 经验飘字：显示 +N，向上淡出（≈0.7s）。
 * [popKey] 变化即重播，≤0 时不显示。
 */
@Composable
fun XpPop(popKey: Int, amount: Int, modifier: Modifier = Modifier) {
    // Returning before remember means nothing is shown or animated until a positive key arrives.
    if (popKey <= 0) return
    val p = remember { Animatable(0f) }
    LaunchedEffect(popKey) {
        // Snapping back to 0 first makes a new key replay from the start, even if the previous run
        // was only halfway through.
        p.snapTo(0f)
        p.animateTo(1f, tween(700, easing = LinearOutSlowInEasing))
    }
    // Amounts of 5 or more use the stronger orange tint.
    val tint = if (amount >= 5) OrangeDeep else InkSoft
    // Offset and alpha follow the same progress value, so at p = 0.5 the label is 14 dp higher and
    // half transparent.
    Text(
        "+$amount",
        color = tint,
        fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = modifier
            .offset(y = (-28 * p.value).dp)
            .alpha((1f - p.value).coerceIn(0f, 1f))
            .padding(horizontal = 2.dp),
    )
}

/**
 * 伤害数字：与经验飘字不同，它向下落并带弹性放大。
 */
@Composable
fun DamagePop(
    popKey: Int,
    amount: Int,
    modifier: Modifier = Modifier,
    color: Color = Red,
    crit: Boolean = false,
    powerArea: Int = 1,
) {
    // A zero or negative amount is never shown, whatever the key.
    if (popKey <= 0 || amount <= 0) return
    val p = remember { Animatable(0f) }
    LaunchedEffect(popKey) {
        p.snapTo(0f)
        p.animateTo(1f, tween(1300, easing = LinearEasing))
    }
    val fadeStart = 0.55f
    // The number stays fully opaque for the first 55% of its life and then fades linearly; at p =
    // 0.775 alpha is 1 - 0.225 / 0.45 = 0.5.
    val lifeAlpha = if (p.value < fadeStart) 1f else 1f - ((p.value - fadeStart) / (1f - fadeStart))
    Text(
        text = (if (crit) "暴击 -" else "-") + Magnitude.format(amount, powerArea),
        color = color,
        fontSize = if (crit) 24.sp else 20.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = modifier.graphicsLayer {
            // The scale grows from 0.65 to 1.18 in the first 3.5% (about 45 ms of 1300 ms), then
            // settles back to 1.0 by 7.5% (about 98 ms); both branches meet at 1.18, so there is
            // no jump.
            val scale = when {
                p.value < 0.035f -> 0.65f + (p.value / 0.035f) * 0.53f
                p.value < 0.075f -> 1.18f - ((p.value - 0.035f) / 0.04f) * 0.18f
                else -> 1f
            }
            scaleX = scale
            scaleY = scale
        }
            .offset(y = (28 * p.value).dp)
            .alpha(lifeAlpha.coerceIn(0f, 1f)),
    )
}

/**
 * 升级横幅：等级变化时淡入并弹性放大。
 */
@Composable
fun LevelUpBanner(settlement: Settlement, modifier: Modifier = Modifier) {
    // 按升级后的等级做 key，等级变化时重新弹出。
    val levelAfter = settlement.levelAfter
    // Keying remember on levelAfter resets visible to false when the level changes, so the effect
    // below produces a real false-to-true transition and the enter animation plays again.
    var visible by remember(levelAfter) { mutableStateOf(false) }
    LaunchedEffect(levelAfter) { visible = true }
    // The 280 ms fade runs together with an underdamped spring (damping 0.55), so the scale from
    // 0.82 overshoots slightly before it settles.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(280)) + scaleIn(
            animationSpec = spring(dampingRatio = 0.55f, stiffness = 380f),
            initialScale = 0.82f,
        ),
        modifier = modifier,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFFFF9A5C), Color(0xFFF46B3F)),
                    ),
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Column {
                // 一次升多级时显示“连升 N 级”。
                val head = if (settlement.levelsGained > 1)
                    "连升 ${settlement.levelsGained} 级！" else "升级啦！"
                Text(
                    head,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The subtitle uses the title that belongs to the post-level-up level info.
                Text(
                    "Lv.${settlement.levelAfter} ${settlement.levelInfoAfter.title} · 橙子长大了一点",
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
