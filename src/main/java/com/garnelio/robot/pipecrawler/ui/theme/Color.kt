/*
 * Defines the app's fixed colors and one gradient brush as top-level values. The 80 and 40 purple
 * and pink tones feed the fallback dark and light schemes in PipeCrawlerTheme; the rest are
 * standalone palette entries.
 */
package com.garnelio.robot.pipecrawler.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * DarkColorScheme uses these as primary, secondary and tertiary when dynamic color is off or the
 * device is below Android 12.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * LightColorScheme uses these in the same fallback case.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
val OliveGreen = Color(0xFF79804C)
val TealGreen = Color(0xFF4C807E)
val MediumGrey = Color(0xFF6A747C)
val DarkGrey = Color(0xFF5C656D)
val LightOlive = Color(0xFF949970)
val DeepRose = Color(0xFF835158)
val DustyRose = Color(0xFF99666E) // Muted, dusty rose
val SlateGrey = Color(0xff6a7780)
val DarkSlateBlue = Color(0xff78909c)
val LightBlueGrey = Color(0xff90a4ae)
val DeepSlateGrey = Color(0xff455a64)
/**
 * Holds the same ARGB value as DarkGrey.
 */
val MediumSlateGrey = Color(0xff5c656d)
val DarkSlateGrey = Color(0xffb8c2cc)
val LineGrey = Color(0xff8e959c)
val BlueGrey = Color(0xff68727a)
val PreBlueGrey = Color(0xff8a9aa8)
val MutedRed = Color(0xff804c55)
val DarkBlueGrey = Color(0xff2f3a42)
val MutedTeal = Color(0xff709998)
val DarkOlive = Color(0xff1a1c0e)
val Charcoal = Color(0xff0b1212)
val RichBlack = Color(0xff0f1210)
val SilverGrey = Color(0xffb4c1cc)
val LightGrey = Color(0xffd9d9d9)
val BrightLime = Color(0xffbccc52)
val BrightTeal = Color(0xff52ccc7)
val LightGrayBg = Color(0xfff2f2f2)
/**
 * Holds the same ARGB value as LightGrey.
 */
val Stroke = Color(0xffd9d9d9)
/**
 * Refers to the same Color value as TealGreen, so the two always match.
 */
val TealBackground = TealGreen

/**
 * The three colors spread evenly from top to bottom: half-transparent at both edges and fully
 * opaque in the middle.
 */
val MutedRedBrush = Brush.verticalGradient(
    colors = listOf(
        MutedRed.copy(alpha = 0.5f), // 50% opaque
        MutedRed, // 100% opaque
        MutedRed.copy(alpha = 0.5f)  // 50% opaque
    )
)
