/*
 * Draws the mascot on a Canvas using a 100-unit grid scaled to the smaller side, so it keeps its
 * proportions at any size. Layers are painted back to front: sprout, gradient body with outline
 * and highlight, eyes with catch-lights, cheeks, then smile.
 */
package com.wj.kidsmath.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 小橙子：渐变圆球 + 嫩芽 + 眼睛，直接画在画布上。 */
@Composable
fun Mascot(modifier: Modifier = Modifier, size: Dp = 92.dp) {
    Canvas(modifier = modifier.size(size)) {
        // One grid unit in pixels; at a 200 px minimum side, u is 2, so o(50f, 55f) lands at (100,
        // 110).
        val u = this.size.minDimension / 100f
        fun o(x: Float, y: Float) = Offset(x * u, y * u)

        // 嫩芽
        withTransform({ rotate(-20f, o(50f, 14f)) }) {
            // The oval spans x 41–59 and y 8–20, centred on the pivot (50, 14), so the rotation
            // tilts it in place.
            drawOval(Leaf, o(41f, 8f), Size(18f * u, 12f * u))
        }
        // The stem runs from y 14 to 26, past the body top at y 17 (55 − 38); drawing it first
        // lets the body hide its base.
        drawRoundRect(Leaf, o(48f, 14f), Size(4f * u, 12f * u), CornerRadius(2f * u, 2f * u))

        // 身体
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFFFFC46B), Orange, OrangeDeep),
                center = o(35f, 30f),
                radius = 80f * u,
            ),
            radius = 38f * u, center = o(50f, 55f),
        )
        // The stroke is centred on the circle's edge, so it reaches 1.5 units inside and outside
        // the body.
        drawCircle(OrangeStroke, radius = 38f * u, center = o(50f, 55f), style = Stroke(3f * u))
        drawCircle(Color.White.copy(alpha = 0.35f), radius = 10f * u, center = o(38f, 40f))

        // 眼睛 + 脸颊
        drawCircle(Ink, radius = 5f * u, center = o(38f, 52f))
        drawCircle(Ink, radius = 5f * u, center = o(62f, 52f))
        // Each catch-light sits 2 units up and right of its pupil, staying inside the 5-unit
        // pupil.
        drawCircle(Color.White, radius = 1.8f * u, center = o(40f, 50f))
        drawCircle(Color.White, radius = 1.8f * u, center = o(64f, 50f))
        // The cheeks are centred at x 27 and 73, mirrored about x 50, at y 60, just below the
        // eyes.
        drawOval(Blush.copy(alpha = 0.85f), o(22f, 56.5f), Size(10f * u, 7f * u))
        drawOval(Blush.copy(alpha = 0.85f), o(68f, 56.5f), Size(10f * u, 7f * u))

        // 微笑
        drawPath(
            Path().apply {
                moveTo(40f * u, 62f * u)
                // The control point at y 70 pulls the curve down between endpoints at y 62, so its
                // midpoint sits at y 66.
                quadraticBezierTo(50f * u, 70f * u, 60f * u, 62f * u)
            },
            color = Ink, style = Stroke(3.5f * u, cap = StrokeCap.Round),
        )
    }
}
