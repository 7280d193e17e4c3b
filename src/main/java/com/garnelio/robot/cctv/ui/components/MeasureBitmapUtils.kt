/*
 * Bitmap helpers that make an immutable copy for measuring, drop recycled bitmaps before drawing,
 * and recycle a bitmap only if it is not already recycled.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap

internal fun Bitmap.safeMeasureCopy(): Bitmap? {
    if (isRecycled) return null
    return try {
        // Falls back to ARGB_8888 when the source reports no config.
        copy(config ?: Bitmap.Config.ARGB_8888, false)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

internal fun Bitmap?.safeForDraw(): Bitmap? {
    return this?.takeUnless { it.isRecycled }
}

internal fun Bitmap?.recycleMeasureCopy() {
    if (this != null && !isRecycled) {
        recycle()
    }
}
