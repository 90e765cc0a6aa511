/*
 * Holds the app's shared colour constants, a vertical background gradient, a private text style
 * set and a lookup from each TypeColor to its three-colour palette. KidsMathTheme puts the
 * constants and styles into a light Material 3 theme, so composables inside it read them through
 * MaterialTheme. The palette lookup does not depend on the theme and can be called from anywhere.
 */
package com.wj.kidsmath.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.wj.kidsmath.engine.TypeColor

val Bg = Color(0xFFFFF6E5)
val BgDeep = Color(0xFFFFE9C2)
val Ink = Color(0xFF40324B)
val InkSoft = Color(0xFF7A6A85)
val CardWhite = Color(0xFFFFFFFF)
val Red = Color(0xFFFF6B6B)
val Green = Color(0xFF2ECC71)
val Orange = Color(0xFFFFA53D)
val OrangeDeep = Color(0xFFF28C1C)
val OrangeStroke = Color(0xFFE8871E)
val Leaf = Color(0xFF5FBF6B)
val Blush = Color(0xFFFFB3C1)

/**
 * A Brush rather than a Color, so it cannot go into the colour scheme and has to be applied
 * directly wherever it is used.
 */
val AppBackground = Brush.verticalGradient(listOf(Bg, BgDeep))

/**
 * Only four styles are overridden; every other Typography slot keeps its Material 3 default. Each
 * one sets color to Ink.
 */
private val AppTypography = Typography(
    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.ExtraBold, fontSize = 34.sp, color = Ink),
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, color = Ink),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 17.sp, color = Ink),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 15.sp, color = Ink)
)

/**
 * The when has no else branch, so it must cover every TypeColor constant. Arguments are passed in
 * the order main, deep, tint.
 */
fun TypeColor.palette(): TypePalette = when (this) {
    TypeColor.CORAL -> TypePalette(Color(0xFFFF8A5C), Color(0xFFF46B3F), Color(0xFFFFEFE7))
    TypeColor.SKY -> TypePalette(Color(0xFF53C7F5), Color(0xFF2EA8DD), Color(0xFFE7F7FE))
    TypeColor.SUN -> TypePalette(Color(0xFFFFD34D), Color(0xFFF5B819), Color(0xFFFFF8DF))
    TypeColor.GRAPE -> TypePalette(Color(0xFFB394E8), Color(0xFF9370D8), Color(0xFFF3EEFC))
    TypeColor.PINK -> TypePalette(Color(0xFFFF8FAE), Color(0xFFF06A90), Color(0xFFFFEBF1))
    TypeColor.MINT -> TypePalette(Color(0xFF69D9A5), Color(0xFF3CB37D), Color(0xFFE8FAF1))
}

@Composable
fun KidsMathTheme(content: @Composable () -> Unit) {
    // primary repeats the CORAL main colour as a literal rather than calling palette().
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFFFF8A5C),
            onPrimary = Color.White,
            secondary = Orange,
            background = Bg,
            onBackground = Ink,
            surface = CardWhite,
            onSurface = Ink,
            error = Red
        ),
        typography = AppTypography,
        content = content
    )
}
