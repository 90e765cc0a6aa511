/*
 * Plays a short, one-time canvas animation for whichever boss quirk is passed in. BossQuirkOverlay
 * holds one Animatable that runs from 0 to 1 over 760 ms when the overlay becomes active, and
 * hands its current value t to one private DrawScope function per quirk. Each draw function turns
 * t into positions, radii and alphas scaled to the canvas size, and some tint with the AreaLook's
 * accent or aura. The overlay composes nothing before the run starts or after it ends, so it
 * disappears once the animation finishes.
 */
package com.wj.kidsmath.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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

import com.wj.kidsmath.engine.BossQuirk

import kotlin.math.abs
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// One-shot effect played when a boss quirk fires; draws nothing while idle or with reduced motion.
@Composable
fun BossQuirkOverlay(
    quirk: BossQuirk,
    active: Boolean,
    reduceMotion: Boolean,
    look: AreaLook,
    modifier: Modifier = Modifier,
) {
    // remember keeps a single Animatable across recompositions. Reading progress.value below makes
    // every animation frame recompose and redraw the Canvas.
    val progress = remember { Animatable(0f) }

    // Keyed only on active and reduceMotion, so changing quirk or look alone does not restart the
    // run. Changing either key cancels the running animation and launches the block again.
    LaunchedEffect(active, reduceMotion) {
        // Resetting to 0 when inactive means the next activation starts clean, and t <= 0 keeps
        // the overlay hidden until then.
        if (!active || reduceMotion) {
            progress.snapTo(0f)
            return@LaunchedEffect
        }
        // Snapping to 0 first restarts from the beginning even if an earlier run stopped partway
        // or finished at 1.
        progress.snapTo(0f)
        progress.animateTo(
            1f,
            animationSpec = tween(durationMillis = 760, easing = LinearOutSlowInEasing),
        )
    }

    // The effect's reset only runs after this composition, so progress may still hold a mid-run
    // value for one frame; this return keeps that frame from drawing.
    if (reduceMotion) return
    val t = progress.value
    // Both ends are excluded. If active stays true after the run, t rests at 1 and nothing is
    // drawn until active goes false and then true again.
    if (t <= 0f || t >= 1f) return

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            when (quirk) {
                BossQuirk.LAZY -> drawLazy(t, look)
                BossQuirk.STEAL -> drawSteal(t, look)
                BossQuirk.SHUFFLE -> drawShuffle(t, look)
                BossQuirk.HIDE -> drawHide(t, look)
                BossQuirk.FIRE -> drawFire(t)
                BossQuirk.FLIP -> drawFlip(t)
                BossQuirk.HASTE -> drawHaste(t, look)
                BossQuirk.CHOMP -> drawChomp(t)
                BossQuirk.LURK -> drawLurk(t)
                BossQuirk.WEB -> drawWeb(t)
                BossQuirk.ROAR -> drawRoar(t, look)
                BossQuirk.QUAKE -> drawQuake(t, look)
            }
        }
    }
}

/**
 * Three Zs are staggered by 0.28 of a cycle and drift up and slightly left as they fade.
 */
private fun DrawScope.drawLazy(t: Float, look: AreaLook) {
    repeat(3) { i ->
        val delay = i * 0.28f
        // The % 1f wraps each Z back to the bottom, and 1.35 gives about 1.35 rises per run. For
        // example, i = 2 at t = 0.5 gives phase (0.675 + 0.56) % 1 = 0.235, so that Z sits about
        // 12.7 dp above its start with alpha 0.765 × 0.85 ≈ 0.65.
        val phase = ((t * 1.35f) + delay) % 1f
        val x = size.width * 0.58f + i * 12.dp.toPx() - phase * 6.dp.toPx()
        val y = size.height * 0.23f - phase * 54.dp.toPx()
        val letter = 14.dp.toPx()
        drawZ(x, y, letter, look.accent.copy(alpha = (1f - phase).coerceIn(0f, 1f) * 0.85f))
    }
}

// Draws a "Z" letter of side s with its top-left corner at (x, y).
private fun DrawScope.drawZ(x: Float, y: Float, s: Float, color: Color) {
    val stroke = 3.dp.toPx()
    drawLine(color, Offset(x, y), Offset(x + s, y), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(x + s, y), Offset(x, y + s), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(x, y + s), Offset(x + s, y + s), strokeWidth = stroke, cap = StrokeCap.Round)
}

/**
 * Draws an arc open at the bottom, a stem below it and a dot further down, all centred at 55%
 * width and 25% height, plus three orange streaks. Alpha falls only to 0.55 at t = 1.
 */
private fun DrawScope.drawSteal(t: Float, look: AreaLook) {
    val handX = size.width * 0.55f
    val handY = size.height * 0.25f
    val alpha = (1f - t * 0.45f).coerceIn(0f, 1f)
    // Compose measures angles clockwise from three o'clock, so 150° + 240° ends at 30°, leaving
    // the gap between the lower-right and lower-left of the circle.
    drawArc(
        color = look.accent.copy(alpha = alpha),
        startAngle = 150f,
        sweepAngle = 240f,
        useCenter = false,
        topLeft = Offset(handX - 20.dp.toPx(), handY - 20.dp.toPx()),
        size = Size(40.dp.toPx(), 40.dp.toPx()),
        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
    )
    drawLine(
        look.accent.copy(alpha = alpha),
        Offset(handX + 20.dp.toPx() * 0.52f, handY + 20.dp.toPx() * 0.52f),
        Offset(handX, handY + 26.dp.toPx()),
        strokeWidth = 4.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawCircle(look.accent.copy(alpha = alpha), radius = 3.dp.toPx(), center = Offset(handX, handY + 37.dp.toPx()))

    // The offsets i − 1 put the streaks at −11, 0 and +11 dp. Each streak climbs 22 dp over 84 dp,
    // from lower left to upper right.
    repeat(3) { i ->
        val y = handY + (i - 1) * 11.dp.toPx()
        drawLine(
            Color(0xFFF46B3F).copy(alpha = alpha * 0.75f),
            Offset(handX - 58.dp.toPx(), y + 14.dp.toPx()),
            Offset(handX + 26.dp.toPx(), y - 8.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Six badges ride an ellipse 72 dp across and 0.62 as tall. Each is a filled aura circle with an
 * accent ring and a mark of a short top stroke and a diagonal.
 */
private fun DrawScope.drawShuffle(t: Float, look: AreaLook) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.27f
    val radius = 72.dp.toPx()
    repeat(6) { i ->
        val angle = i / 6f * 2f * PI.toFloat() + t * PI.toFloat()
        val x = cx + cos(angle) * radius
        val y = cy + sin(angle) * radius * 0.62f
        drawCircle(look.aura.copy(alpha = 0.75f), radius = 12.dp.toPx(), center = Offset(x, y))
        drawCircle(
            look.accent.copy(alpha = 0.9f),
            radius = 12.dp.toPx(),
            center = Offset(x, y),
            style = Stroke(width = 2.dp.toPx()),
        )
        drawLine(
            look.accent.copy(alpha = 0.9f),
            Offset(x - 5.dp.toPx(), y - 5.dp.toPx()),
            Offset(x + 5.dp.toPx(), y - 5.dp.toPx()),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            look.accent.copy(alpha = 0.9f),
            Offset(x + 5.dp.toPx(), y - 5.dp.toPx()),
            Offset(x - 2.dp.toPx(), y + 5.dp.toPx()),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * A fading ring grows from 52 to 86 dp in radius. Four white circles of radius 10, 14, 18 and 22
 * dp sit at −45, −15, 15 and 45 dp from centre and rise 26 dp to the centre line as they fade.
 */
private fun DrawScope.drawHide(t: Float, look: AreaLook) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.27f
    val alpha = 1f - t
    drawCircle(
        color = look.accent.copy(alpha = 0.45f * alpha),
        radius = 52.dp.toPx() + 34.dp.toPx() * t,
        center = Offset(cx, cy),
        style = Stroke(width = 3.dp.toPx()),
    )
    repeat(4) { i ->
        val target = Color.White.copy(alpha = alpha * 0.7f)
        drawCircle(
            target,
            radius = 10.dp.toPx() + i * 4.dp.toPx(),
            center = Offset(cx + (i - 1.5f) * 30.dp.toPx(), cy + 26.dp.toPx() - 26.dp.toPx() * t),
        )
    }
}

/**
 * The flame spans 36%–70% of the height. It is 36 dp wide at the top and 24 dp wide at the bottom,
 * and its sides bulge through quadratic control points at ±20% of the width, halfway down.
 */
private fun DrawScope.drawFire(t: Float) {
    val cx = size.width / 2f
    val top = size.height * 0.36f
    val bottom = size.height * 0.70f
    val width = size.width * 0.20f
    val flame = Path().apply {
        moveTo(cx - 18.dp.toPx(), top)
        quadraticTo(cx - width, top + (bottom - top) * 0.5f, cx - 12.dp.toPx(), bottom)
        lineTo(cx + 12.dp.toPx(), bottom)
        quadraticTo(cx + width, top + (bottom - top) * 0.5f, cx + 18.dp.toPx(), top)
        close()
    }
    // The flame fades only to 70%. The embers keep a constant 0.75 alpha.
    val alpha = 1f - t * 0.3f
    drawPath(
        flame,
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFFFFD34D).copy(alpha = alpha * 0.85f), Color(0xFFE8563F).copy(alpha = alpha * 0.55f)),
            startY = top,
            endY = bottom,
        ),
    )
    // Embers rise from the bottom of the flame and wrap around every 120dp.
    repeat(8) { i ->
        val x = cx + (i - 3.5f) * 18.dp.toPx()
        // For example, i = 0 at t = 0.5 gives 60 dp, so that ember sits halfway up its 120 dp
        // climb. The i × 17 dp term staggers neighbours.
        val offset = (t * 120.dp.toPx() + i * 17.dp.toPx()) % 120.dp.toPx()
        drawCircle(Color(0xFFFFB347).copy(alpha = 0.75f), radius = 2.5f.dp.toPx(), center = Offset(x, bottom - offset))
    }
}

/**
 * A red horizontal bar and a green vertical bar form a plus. The vertical bar's alpha carries an
 * extra (1 − t) factor, so it vanishes at the end while the horizontal bar stays at 0.65 or more.
 * At t = 0.5 the alphas are 0.825 and about 0.41.
 */
private fun DrawScope.drawFlip(t: Float) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.27f
    val half = 28.dp.toPx()
    val alpha = (1f - t * 0.35f).coerceIn(0f, 1f)
    drawLine(Color(0xFFE8341C).copy(alpha = alpha), Offset(cx - half, cy), Offset(cx + half, cy), strokeWidth = 7.dp.toPx(), cap = StrokeCap.Round)
    drawLine(Color(0xFF2E9E6B).copy(alpha = alpha * (1f - t)), Offset(cx, cy - half), Offset(cx, cy + half), strokeWidth = 7.dp.toPx(), cap = StrokeCap.Round)
}

/**
 * Six speed lines sit in rows 13 dp apart, from −32.5 to +32.5 dp around the centre line. Even
 * rows point left and odd rows point right.
 */
private fun DrawScope.drawHaste(t: Float, look: AreaLook) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.27f
    repeat(6) { i ->
        val dir = if (i % 2 == 0) -1f else 1f
        val y = cy + (i - 2.5f) * 13.dp.toPx()
        // The inner end starts 82, 100 or 118 dp out, chosen by i % 3, and slides 34 dp further
        // outward. Each line then extends 38 dp away from the centre.
        val start = cx + dir * (82.dp.toPx() + (i % 3) * 18.dp.toPx() + 34.dp.toPx() * t)
        drawLine(
            look.accent.copy(alpha = 0.55f * (1f - t * 0.45f)),
            Offset(start, y),
            Offset(start + dir * 38.dp.toPx(), y),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Five triangular teeth hang from the top edge and five rise from the bottom edge, at 14%, 32%,
 * 50%, 68% and 86% of the width. They lengthen from 26 to 108 dp while a faint red ring fades in
 * to 0.18 alpha.
 */
private fun DrawScope.drawChomp(t: Float) {
    val reach = 26.dp.toPx() + 82.dp.toPx() * t
    repeat(5) { i ->
        val x = size.width * (0.14f + i * 0.18f)
        val teethWidth = size.width * 0.055f
        val top = Path().apply {
            moveTo(x - teethWidth, 0f)
            lineTo(x + teethWidth, 0f)
            lineTo(x, reach)
            close()
        }
        val bottom = Path().apply {
            moveTo(x - teethWidth, size.height)
            lineTo(x + teethWidth, size.height)
            lineTo(x, size.height - reach)
            close()
        }
        drawPath(top, Color.White.copy(alpha = 0.88f))
        drawPath(bottom, Color.White.copy(alpha = 0.88f))
    }
    drawCircle(
        Color(0xFFE8563F).copy(alpha = t * 0.18f),
        radius = size.width * 0.34f,
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(width = 3.dp.toPx()),
    )
}

private fun DrawScope.drawLurk(t: Float) {
    // The dark veil holds, then fades out over the last 28% of the animation.
    val veil = when {
        t < 0.72f -> 0.34f
        else -> 0.34f * (1f - ((t - 0.72f) / 0.28f).coerceIn(0f, 1f))
    }
    drawRect(color = Color(0xFF1A1428).copy(alpha = veil))
    // The eye brightness is a tent that peaks at t = 0.5 and is 0.5 at t = 0.25 or 0.75. The
    // return skips only the eyes; the veil is already drawn.
    val eyeOpen = (1f - abs(t - 0.5f) * 2f).coerceIn(0f, 1f)
    if (eyeOpen <= 0f) return
    val cx = size.width * 0.5f
    val cy = size.height * 0.27f
    // Each oval is centred 22 dp left or right of cx and 3 dp above cy, the same points where the
    // veil-coloured pupils are drawn below.
    drawOval(
        color = Color(0xFFFFE066).copy(alpha = eyeOpen),
        topLeft = Offset(cx - 32.dp.toPx(), cy - 9.dp.toPx()),
        size = Size(20.dp.toPx(), 12.dp.toPx()),
    )
    drawOval(
        color = Color(0xFFFFE066).copy(alpha = eyeOpen),
        topLeft = Offset(cx + 12.dp.toPx(), cy - 9.dp.toPx()),
        size = Size(20.dp.toPx(), 12.dp.toPx()),
    )
    drawCircle(Color(0xFF1A1428), radius = 4.dp.toPx(), center = Offset(cx - 22.dp.toPx(), cy - 3.dp.toPx()))
    drawCircle(Color(0xFF1A1428), radius = 4.dp.toPx(), center = Offset(cx + 22.dp.toPx(), cy - 3.dp.toPx()))
}

/**
 * The web is centred at 78% of the height. Eight spokes end on an ellipse 96 dp wide by 62 dp
 * tall, while the three rings are true circles. The web fades only to 0.65 alpha.
 */
private fun DrawScope.drawWeb(t: Float) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.78f
    val alpha = (1f - t * 0.35f).coerceIn(0f, 1f)
    val rays = 8
    repeat(rays) { i ->
        val angle = i / rays.toFloat() * 2f * PI.toFloat()
        val x = cx + cos(angle) * 96.dp.toPx()
        val y = cy + sin(angle) * 62.dp.toPx()
        drawLine(Color.White.copy(alpha = alpha * 0.72f), Offset(cx, cy), Offset(x, y), strokeWidth = 2.dp.toPx())
    }
    listOf(30, 62, 94).forEach { radius ->
        drawCircle(Color.White.copy(alpha = alpha * 0.55f), radius = radius.dp.toPx(), center = Offset(cx, cy), style = Stroke(width = 1.5f.dp.toPx()))
    }
}

private fun DrawScope.drawRoar(t: Float, look: AreaLook) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.27f
    repeat(3) { i ->
        val p = (t * 1.15f + i * 0.18f).coerceIn(0f, 1f)
        val alpha = (1f - p) * 0.8f
        if (alpha <= 0f) return@repeat
        // A thicker white ring is drawn under a thinner accent ring of the same radius. Both
        // strokes thin as p grows, from 8 to 3 dp and from 4 to 1.5 dp.
        drawCircle(
            Color.White.copy(alpha = alpha * 0.9f),
            radius = 34.dp.toPx() + p * 160.dp.toPx(),
            center = Offset(cx, cy),
            style = Stroke(width = (8f - p * 5f).dp.toPx()),
        )
        drawCircle(
            look.accent.copy(alpha = alpha),
            radius = 34.dp.toPx() + p * 160.dp.toPx(),
            center = Offset(cx, cy),
            style = Stroke(width = (4f - p * 2.5f).dp.toPx()),
        )
    }
    // The curve below the rings spreads from 10% to 32% of the width on each side of centre. Its
    // control point at cy + 60 dp lies above its endpoints at cy + 96 dp, so it bows upward.
    val w = 0.10f + t * 0.22f
    val line = Path().apply {
        moveTo(cx - size.width * w, cy + 96.dp.toPx())
        quadraticTo(cx, cy + 60.dp.toPx(), cx + size.width * w, cy + 96.dp.toPx())
    }
    drawPath(line, Color.White.copy(alpha = (1f - t) * 0.85f), style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
}

private fun DrawScope.drawQuake(t: Float, look: AreaLook) {
    val baseY = size.height * 0.94f
    val cx = size.width * 0.5f
    // t is already inside (0, 1) when called from the overlay; the clamp keeps crack length
    // bounded for any other caller.
    val progress = t.coerceIn(0f, 1f)
    val alpha = (1f - t * 0.35f).coerceIn(0f, 1f)
    // Cracks branch alternately left and right from the bottom centre.
    repeat(5) { i ->
        val side = if (i % 2 == 0) -1f else 1f
        // The reach grows from 0.16 to 0.64 of the width over the five cracks. Each crack bends at
        // 55% of its reach and ends just above the base line.
        val reach = (0.16f + i * 0.12f)
        val path = Path().apply {
            moveTo(cx, baseY)
            lineTo(cx + side * size.width * reach * 0.55f * progress, baseY - size.height * 0.055f)
            lineTo(cx + side * size.width * reach * progress, baseY - size.height * 0.015f)
        }
        drawPath(path, Color(0xFF6B4A2F).copy(alpha = alpha * 0.62f), style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
    }
    repeat(6) { i ->
        val x = cx + (i - 2.5f) * size.width * 0.14f
        // Dust specks rise 16% of the height and wrap, completing about 2.2 climbs per run and
        // offset by 0.21 of a cycle each. Their radii cycle through 2, 3 and 4 dp.
        val y = baseY - size.height * 0.16f * ((t * 2.2f + i * 0.21f) % 1f)
        drawCircle(look.accent.copy(alpha = alpha * 0.35f), radius = (2 + i % 3).dp.toPx(), center = Offset(x, y))
    }
}
