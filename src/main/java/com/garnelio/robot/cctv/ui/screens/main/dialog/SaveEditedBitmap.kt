/*
 * Renders a bitmap and writes it atomically, either over the source file or to a new copy beside
 * it, then returns the written path. The rendered bitmap is always recycled, even on failure.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import android.util.AtomicFile

import java.io.File
import java.util.UUID

internal fun saveEditedBitmap(path: String, overwrite: Boolean, render: () -> Bitmap): String {
    val src = File(path)
    val dest = if (overwrite) src else {
        // A random UUID keeps every copy distinct, so photo.jpg becomes photo_edited_<uuid>.jpg.
        File(src.parentFile, "${src.nameWithoutExtension}_edited_${UUID.randomUUID()}.${src.extension}")
    }
    val bitmap = render()
    try {
        val atomic = AtomicFile(dest)
        val stream = atomic.startWrite()
        var success = false
        try {
            // Only a png extension, in any case, selects PNG; anything else is written as JPEG.
            check(bitmap.compress(
                if (dest.extension.equals("png", true)) Bitmap.CompressFormat.PNG
                else Bitmap.CompressFormat.JPEG,
                100,
                stream
            ))
            atomic.finishWrite(stream)
            success = true
        } finally {
            // Discards the partial write so the destination keeps its previous contents.
            if (!success) atomic.failWrite(stream)
        }
    } finally {
        bitmap.recycle()
    }
    return dest.absolutePath
}
