/*
 * Holds the three colours that palette() returns for one TypeColor.
 */
package com.wj.kidsmath.ui

import androidx.compose.ui.graphics.Color

data class TypePalette(val main: Color, val deep: Color, val tint: Color)
