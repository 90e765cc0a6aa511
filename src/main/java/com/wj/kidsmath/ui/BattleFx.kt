/*
 * Draws battle visuals for a Compose screen: a two-layer health bar whose faded layer trails the
 * solid one, one-shot bursts and a falling loot pair that replay whenever an integer trigger
 * changes, and a decaying shake offset and looping scale factor that callers apply themselves. The
 * one-shot effects share one pattern: an Animatable is snapped to 0 and run to 1 inside a
 * LaunchedEffect keyed on the trigger. Drawing is skipped while progress is exactly 0 or 1, so
 * nothing shows at rest. The reduceMotion or enabled flags make each function return early, snap,
 * or give a neutral value.
 */
package com.wj.kidsmath.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// 战斗视觉特效（纯 Compose 侧）：血条缓冲 + 即时掉血、暴击高光、碎裂反馈、掉落飞行、最后一击强调、屏幕抖动。
// 只做表现与动画。
// enabled=false / reduceMotion=true 时各特效自行降级或省略。

// ── 血条：即时主条 + 延迟幽灵条 + 分段刻度 + 危险呼吸细环 ─────
@Composable
fun GhostHpBar(
    fraction: Float,
    fill: Color,
    reduceMotion: Boolean,
    danger: Boolean,
    marks: List<Float> = emptyList(),
    markColor: Color = Color.White.copy(alpha = 0.55f),
    modifier: Modifier = Modifier
) {
    // Clamping keeps both layers inside the track even for inputs like 1.3 or -0.2.
    val target = fraction.coerceIn(0f, 1f)
    val mainFrac by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(if (reduceMotion) 160 else 130),
        label = "hpMain"
    )
    // Created once with the first target, so the first frame shows no trailing gap; after that
    // only the effect below moves it.
    val ghostFrac = remember { Animatable(target) }
    // A new target cancels the running effect, so a second hit during the 180 ms wait restarts the
    // delay and the ghost chases the latest value from where it stands.
    LaunchedEffect(target) {
        if (reduceMotion) ghostFrac.snapTo(target)
        else {
            delay(180) // 主条先扣、幽灵条延迟追上，凸显“这一下”的伤害量
            ghostFrac.animateTo(target, tween(700, easing = LinearOutSlowInEasing))
        }
    }
    // The transition runs even when danger is false; its value is read only for the danger border
    // with motion allowed.
    val pulse = rememberInfiniteTransition(label = "dangerPulse").animateFloat(
        initialValue = 0.35f, targetValue = 0.95f,
        animationSpec = infiniteRepeatable(tween(620, easing = LinearEasing), RepeatMode.Reverse), label = "dangerAlpha"
    )
    val shape = CircleShape
    // Children paint in order (track, ghost, main, ticks), so the ghost shows only where it is
    // longer than the main bar. During healing it lags behind, hidden under the main bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(18.dp)
            .clip(shape)
            .background(Color(0xFFF1E4D0))
            .then(
                if (danger) Modifier.border(
                    2.dp,
                    Color(0xFFE8341C).copy(alpha = if (reduceMotion) 0.75f else pulse.value), shape
                ) else Modifier
            )
    ) {
        // 幽灵条：延迟追上主条，显示刚造成的伤害量
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(ghostFrac.value.coerceIn(0f, 1f))
                .clip(shape).background(fill.copy(alpha = 0.30f))
        )
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(mainFrac.coerceIn(0f, 1f))
                .clip(shape).background(fill)
        )
        // 分段刻度（每20%一格淡线）+ 标记（▼）
        Canvas(Modifier.fillMaxSize()) {
            val one = 1.dp.toPx()
            // i from 1 to 4 draws ticks at 20%, 40%, 60% and 80%; the edges get none.
            for (i in 1 until 5) {
                val x = size.width * i / 5f
                drawLine(Color.White.copy(alpha = 0.35f), Offset(x, 0f), Offset(x, size.height), one)
            }
            // Each mark draws a 2dp line plus a downward triangle 8dp wide and 5dp tall on the top
            // edge.
            marks.forEach { f ->
                val x = size.width * f.coerceIn(0f, 1f)
                drawLine(markColor, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
                val tri = Path().apply {
                    moveTo(x - 4.dp.toPx(), 0f)
                    lineTo(x + 4.dp.toPx(), 0f)
                    lineTo(x, 5.dp.toPx())
                    close()
                }
                drawPath(tri, markColor)
            }
        }
    }
}

// ── 暴击/进阶高光：金色放射 + 扩散光环 ────────────────────────
@Composable
fun CritBurst(trigger: Int, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    // When this returns early, the Animatable and effect below leave composition; a later call
    // that passes the check starts fresh and plays for the current trigger.
    if (reduceMotion || trigger <= 0) return
    val t = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        t.snapTo(0f)
        t.animateTo(1f, tween(520, easing = LinearOutSlowInEasing))
    }
    Canvas(modifier.size(190.dp)) {
        val p = t.value
        // Progress is 0 before the first frame and 1 after the run, so the burst appears only
        // mid-animation.
        if (p <= 0f || p >= 1f) return@Canvas
        val alpha = (1f - p)
        val c = center
        // The inner radius grows from 26dp to 56dp while the ray length shrinks from 42dp to
        // 25.2dp; at p=0.5 the rays span 41dp to 74.6dp.
        val inner = 26.dp.toPx() + 30.dp.toPx() * p
        val outer = inner + 42.dp.toPx() * (1f - p * 0.4f)
        for (i in 0 until 12) {
            // Twelve rays 30 degrees apart, rotated 0.3 rad off the axes.
            val ang = i * (PI / 6).toFloat() + 0.3f
            drawLine(
                color = Color(0xFFFFB347).copy(alpha = alpha * 0.9f),
                start = Offset(c.x + cos(ang) * inner, c.y + sin(ang) * inner),
                end = Offset(c.x + cos(ang) * outer, c.y + sin(ang) * outer),
                strokeWidth = 5.dp.toPx(), cap = StrokeCap.Round
            )
        }
        // The ring radius grows from 12dp to 42dp as it fades.
        drawCircle(
            color = Color(0xFFFFD34D).copy(alpha = alpha * 0.35f),
            radius = 30.dp.toPx() * (0.4f + p), center = c,
            style = Stroke(4.dp.toPx())
        )
    }
}

// ── 碎裂反馈：碎片四散 ────────────────────────────────
private data class Shard(val angle: Float, val speed: Float, val size: Float, val spin: Float, val color: Color)

@Composable
fun ShardBurst(trigger: Int, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    if (reduceMotion || trigger <= 0) return
    val t = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        t.snapTo(0f)
        t.animateTo(1f, tween(760, easing = LinearOutSlowInEasing))
    }
    /**
     * Seeding with the trigger gives the same layout for the same trigger, rebuilt only when the
     * trigger changes.
     */
    val shards = remember(trigger) {
        val rnd = Random(trigger)
        // Fourteen shards: any direction, speed 0.55 to 1.2, side 4 to 10 raw pixels (not dp), and
        // total spin within ±270 degrees.
        List(14) {
            Shard(
                angle = rnd.nextFloat() * 2f * PI.toFloat(),
                speed = 0.55f + rnd.nextFloat() * 0.65f,
                size = 4f + rnd.nextFloat() * 6f,
                spin = (rnd.nextFloat() - 0.5f) * 540f,
                color = listOf(Color(0xFFFF8A5C), Color(0xFFFFD34D), Color(0xFFF46B3F))[rnd.nextInt(3)]
            )
        }
    }
    Canvas(modifier.size(220.dp)) {
        val p = t.value
        if (p <= 0f || p >= 1f) return@Canvas
        val a = (1f - p).coerceIn(0f, 1f)
        val c = center
        shards.forEach { s ->
            val dist = 90.dp.toPx() * s.speed * p
            val sx = c.x + cos(s.angle) * dist
            // The drop grows with p squared: 10dp at p=0.5, 40dp at the end.
            val sy = c.y + sin(s.angle) * dist + 40.dp.toPx() * (p * p) // 轻微下坠
            // Pivoting on the shard's own center spins it in place as it moves.
            rotate(s.spin * p, pivot = Offset(sx, sy)) {
                drawRect(
                    color = s.color.copy(alpha = a),
                    topLeft = Offset(sx - s.size / 2, sy - s.size / 2),
                    size = Size(s.size, s.size)
                )
            }
        }
    }
}

// ── 掉落飞行：奖励粒子从战斗区落向掉落区 ─────────────────────────────
@Composable
fun LootFly(trigger: Int, enabled: Boolean, modifier: Modifier = Modifier) {
    // There is no trigger>0 check here, so the flight also plays when this enters composition.
    if (!enabled) return
    val t = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // Snapping first keeps the pair hidden during the 420 ms delay.
        t.snapTo(0f)
        delay(420)
        t.animateTo(1f, tween(720, easing = LinearOutSlowInEasing))
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        val p = t.value
        if (p <= 0f || p >= 1f) return@BoxWithConstraints
        val sx = maxWidth * 0.5f
        val ex = maxWidth * 0.5f
        val sy = maxHeight * 0.24f
        val ey = maxHeight * 0.80f
        // sx equals ex, so x stays at half the width.
        val x = sx + (ex - sx) * p
        // Quadratic easing: at p=0.5 the pair is at 24% + 56% × 0.25 = 38% of the height.
        val y = sy + (ey - sy) * (p * p) // 加速落体
        // Fully opaque until p=0.86, then a linear fade; p=0.93 gives alpha 0.5.
        val a = if (p < 0.86f) 1f else ((1f - p) / 0.14f).coerceIn(0f, 1f)
        Text("🟠", modifier = Modifier.offset(x - 10.dp, y).alpha(a), fontSize = 20.sp)
        Text("✨", modifier = Modifier.offset(x + 12.dp, y - 14.dp).alpha(a), fontSize = 16.sp)
    }
}

// ── 屏幕抖动：返回根节点要叠加的位移偏移 ──────────────────────
@Composable
fun rememberShakeOffset(trigger: Int, amplitudeDp: Float, enabled: Boolean): IntOffset {
    // Starting at 1 makes decay 0, so the offset is zero until a trigger plays.
    val t = remember { Animatable(1f) }
    LaunchedEffect(trigger) {
        if (trigger <= 0 || !enabled) return@LaunchedEffect
        t.snapTo(0f)
        t.animateTo(1f, tween(240, easing = LinearEasing))
    }
    // This check comes after the effect is set up, so the same composables run before this point
    // whether or not enabled is set.
    if (!enabled) return IntOffset.Zero
    val p = t.value
    val decay = 1f - p
    // 高频衰减抖动：两轴使用不同频率
    val dx = sin(38f * p) * amplitudeDp * decay
    val dy = sin(29f * p + 1.3f) * amplitudeDp * 0.5f * decay
    val d = LocalDensity.current
    // Rounded to whole pixels with the current density.
    return IntOffset(with(d) { dx.dp.roundToPx() }, with(d) { dy.dp.roundToPx() })
}

// ── “最后一击”呼吸放大值（无限动画仅在支持动效时创建）─────────────
@Composable
fun lastHitPulse(reduceMotion: Boolean): Float {
    // Returning before the transition means no infinite animation is created in reduced mode; 1f
    // is the neutral scale.
    if (reduceMotion) return 1f
    val pulse = rememberInfiniteTransition(label = "lastHit")
    // Oscillates between 1.0 and 1.035; each direction takes 520 ms, so a full breath lasts 1040
    // ms.
    return pulse.animateFloat(
        1f, 1.035f,
        infiniteRepeatable(tween(520, easing = LinearEasing), RepeatMode.Reverse),
        label = "lastHitScale"
    ).value
}
