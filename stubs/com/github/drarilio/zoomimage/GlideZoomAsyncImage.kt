// Stand-in for the zoom-image library's Glide composable (its Android artifacts are not served here): Glide loads, pinch/double-tap zooms.
package com.github.drarilio.zoomimage

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.LaunchedEffect
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GlideZoomAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    onTap: ((Offset) -> Unit)? = null,
) {
    val context = LocalContext.current
    var bitmap by remember(model) { mutableStateOf<Bitmap?>(null) }
    var scale by remember(model) { mutableFloatStateOf(1f) }
    var offset by remember(model) { mutableStateOf(Offset.Zero) }
    LaunchedEffect(model) {
        bitmap = withContext(Dispatchers.IO) {
            // Glide's blocking get decodes the whole image into one Bitmap, with none of the tiled
            // subsampling zoomimage uses for large images. A failed load leaves bitmap null, so
            // nothing is drawn.
            runCatching { Glide.with(context).asBitmap().load(model).submit().get() }.getOrNull()
        }
    }
    val gestures = modifier
        // One finger pans only a zoomed image, so at full view a swipe reaches the pager around it.
        .transformable(rememberTransformableState { zoom, pan, _ ->
            scale = (scale * zoom).coerceIn(1f, 8f)
            offset = if (scale == 1f) Offset.Zero else offset + pan
        }, canPan = { scale > 1f })
        .pointerInput(model, onTap) {
            detectTapGestures(
                onTap = { onTap?.invoke(it) },
                onDoubleTap = { scale = if (scale > 1f) 1f else 2f; offset = Offset.Zero }
            )
        }
        .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
    bitmap?.let {
        Image(it.asImageBitmap(), contentDescription, gestures, contentScale = ContentScale.Fit)
    }
}
