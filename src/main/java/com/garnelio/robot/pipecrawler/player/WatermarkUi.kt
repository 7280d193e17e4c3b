package com.garnelio.robot.pipecrawler.player

import android.graphics.Bitmap
import android.graphics.Color

/**
 * 叠加到相机画面上的单条水印：可带文本或位图，位置由 [xPercent]/[yPercent] 按百分比给出。
 */
data class WatermarkUi(
    val tag: String,
    val text: String? = null,
    val bitmap: android.graphics.Bitmap? = null,
    val xPercent: Float = 0f,
    val yPercent: Float = 0f,
    val color: Int = 0xFFFFFFFF.toInt(),
    val textSizePx: Float = 32f,
    val bgColor: Int = Color.TRANSPARENT,
    val bmpWidth: Int? = null,
    val bmpHeight: Int? = null,
    val layout: WatermarkLayout = WatermarkLayout.DEFAULT,
)
