/*
 * Immutable snapshot of three bitmaps with their roll angles, an appended bitmap and a finished
 * flag, all defaulting to empty.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap

data class DiameterViewState(
    val bmp1: Bitmap? = null,
    val bmp2: Bitmap? = null,
    val bmp3: Bitmap? = null,
    val rolAngle1: Float = 0f,
    val rolAngle2: Float = 0f,
    val rolAngle3: Float = 0f,
    val appendBmp: Bitmap? = null,
    val finished: Boolean = false
)
