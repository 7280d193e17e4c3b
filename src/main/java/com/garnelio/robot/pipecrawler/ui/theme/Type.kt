/*
 * Sets the Typography that PipeCrawlerTheme passes to MaterialTheme, overriding only bodyLarge;
 * other styles keep the Material defaults.
 */
package com.garnelio.robot.pipecrawler.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These sp sizes scale with the theme's density and the system font scale.
 */
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize =  24.sp,
        letterSpacing = 1.sp,
        lineHeight = 36.sp
    )
)
