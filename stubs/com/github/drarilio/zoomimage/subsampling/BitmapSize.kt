// Stand-in for the zoom-image library's Bitmap size helper (its Android artifacts are not served here).
package com.github.drarilio.zoomimage.subsampling

import android.graphics.Bitmap
import android.util.Size

fun Bitmap.getSize(): Size = Size(width, height)
