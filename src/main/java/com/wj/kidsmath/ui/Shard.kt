/*
 * Bundles one shard's angle, speed, size, spin and colour.
 */
package com.wj.kidsmath.ui

import androidx.compose.ui.graphics.Color

private data class Shard(val angle: Float, val speed: Float, val size: Float, val spin: Float, val color: Color)
