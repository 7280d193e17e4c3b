/*
 * Decodes an image file at full resolution, or returns null if undecodable.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeBitmap(path: String): Bitmap? = BitmapFactory.decodeFile(path)
