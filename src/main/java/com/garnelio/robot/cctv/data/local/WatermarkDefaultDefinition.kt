/*
 * Holds one built-in watermark's default settings: key, label, text, position as x/y fractions,
 * text styling, enabled flag and an optional drawable resource.
 */
package com.garnelio.robot.cctv.data.local

import android.graphics.Color
import androidx.annotation.DrawableRes

data class WatermarkDefaultDefinition(
    val key: String,
    val label: String,
    val text: String = "",
    val xPercent: Float,
    val yPercent: Float,
    val textSize: Float = 24f,
    val textColor: Int = Color.WHITE,
    val background: Int = Color.TRANSPARENT,
    val enabled: Boolean = true,
    @DrawableRes val bitmapResId: Int? = null,
)
