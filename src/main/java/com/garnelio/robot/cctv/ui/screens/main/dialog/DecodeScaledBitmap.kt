package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory

// Halves the sample size until the decoded width is at most 640 pixels.
internal fun decodeScaledBitmap(path: String): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    val opts = BitmapFactory.Options().apply { inSampleSize = 1 }
    // For a 3000-pixel width: 3000, 1500, 750, then 375, so inSampleSize ends at 8.
    while (bounds.outWidth / opts.inSampleSize > 640) {
        opts.inSampleSize *= 2
    }
    return BitmapFactory.decodeFile(path, opts)
}
