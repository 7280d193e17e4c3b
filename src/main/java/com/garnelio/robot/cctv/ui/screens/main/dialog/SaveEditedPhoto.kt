/*
 * Saves the rendered photo on the IO dispatcher. It then passes the original and saved paths to
 * onSaved. Finally it asks the media scanner to index the saved file.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEditedPhoto(
    onSaved: suspend (originalPath: String, savedPath: String) -> Unit,
    photoPath: String,
    context: Context,
    overwrite: Boolean,
    render: () -> Bitmap
) {
    val savedPath = withContext(Dispatchers.IO) {
        saveEditedBitmap(photoPath, overwrite, render)
    }
    onSaved(photoPath, savedPath)
    // Using the application context keeps the scan from holding the caller's context.
    MediaScannerConnection.scanFile(context.applicationContext, arrayOf(savedPath), null, null)
}
