// Stand-in for the zoom-image fork's Bitmap size helper (its com.github.drarilio package is served nowhere).
package com.github.drarilio.zoomimage.subsampling

import android.graphics.Bitmap
import android.util.Size

fun Bitmap.getSize(): Size = Size(width, height)
