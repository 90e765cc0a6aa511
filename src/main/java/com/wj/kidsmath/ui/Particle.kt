/*
 * Bundles one particle's x position, size, colour, delay, duration, roundness and spin.
 */
package com.wj.kidsmath.ui

import androidx.compose.ui.graphics.Color

private data class Particle(
    val x: Float, val size: Float, val color: Color, val delay: Float,
    val duration: Float, val round: Boolean, val spin: Float,
)
