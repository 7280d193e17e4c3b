/*
 * Shows a composable either full screen or as a small floating window that can be pinch-zoomed and
 * dragged, with its scale and offset stored in MainViewModel's view state. clampSmallWindow keeps
 * that window inside the parent, and it runs both on every transform gesture and whenever the
 * parent size, ratio or small state changes. An offset whose x equals Offset.Infinite.x means no
 * position has been set yet. BackVideoView plays the back camera RTSP stream and writes reported
 * video sizes and a changed camera address back into the config through saveConfig.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.alratia.cctvsdk.BackCameraUtil
import com.garnelio.robot.pipecrawler.player.RtspGlSurfaceView
import com.garnelio.robot.pipecrawler.player.RtspVideoView

import kotlin.math.roundToInt

/**
 * Layout width of the small window before scaling; its height follows from the content ratio, and
 * both become originWidth and originHeight for clampSmallWindow.
 */
private val SmallWindowBaseWidth = 500.dp

/** Returns a (scale, offset) pair clamped so the small window stays fully inside `[parentWidth] × [parentHeight]`. */
private fun clampSmallWindow(
    scale: Float,
    offset: Offset,
    parentWidth: Float,
    parentHeight: Float,
    originWidth: Float,
    originHeight: Float,
): Pair<Float, Offset> {
    // Zero or negative sizes return the input unchanged, so the divisions below never run on sizes
    // that are not yet measured.
    if (originWidth <= 0f || originHeight <= 0f) return scale to offset
    if (parentWidth <= 0f || parentHeight <= 0f) return scale to offset
    val minScale = 1f
    val maxScaleW = parentWidth / originWidth
    val maxScaleH = parentHeight / originHeight
    // When the parent is smaller than the window, maxScale falls back to 1, which keeps the range
    // given to coerceIn below from being inverted.
    val maxScale = minOf(maxScaleW, maxScaleH).coerceAtLeast(minScale)
    val newScale = scale.coerceIn(minScale, maxScale)
    val viewW = originWidth * newScale
    val viewH = originHeight * newScale
    // The graphicsLayer scales around the window's centre, so a scaled window spills (viewW -
    // originWidth) / 2 past its layout box on each side. Example: parent 1920 wide, origin 500,
    // scale 2 gives viewW 1000, minX 250 and maxX 1920 - 500 - 250 = 1170.
    val minX = (viewW - originWidth) / 2f
    val minY = (viewH - originHeight) / 2f
    // coerceAtLeast keeps maxX at or above minX, so coerceIn never throws; when the scaled window
    // cannot fit, it is pinned at minX.
    val maxX = (parentWidth - originWidth - minX).coerceAtLeast(minX)
    val maxY = (parentHeight - originHeight - minY).coerceAtLeast(minY)
    val clampedOffset = Offset(
        offset.x.coerceIn(minX, maxX),
        offset.y.coerceIn(minY, maxY),
    )
    return newScale to clampedOffset
}

private val SmallWindowShape = RoundedCornerShape(6.dp)

@Composable
fun SwapSlot(
    isSmall: Boolean,
    parentWidth: Float,
    parentHeight: Float,
    contentRatio: Float,
    model: MainViewModel,
    onSmallClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Converted to pixels so it matches the pixel offsets and parent sizes used by
    // clampSmallWindow.
    val originWidth = with(LocalDensity.current) { SmallWindowBaseWidth.toPx() }
    val originHeight = originWidth / contentRatio

    // On enter-small: if we don't yet have a custom position, snap to top-left so the
    // small window appears over the top-left of the screen.
    if (isSmall && model.viewState.offsetBack.x == Offset.Infinite.x) {
        model.setBackOffset(Offset(0f, 0f))
    }

    // Re-clamp on size / orientation changes and when entering / leaving small state.
    LaunchedEffect(parentWidth, parentHeight, contentRatio, isSmall) {
        // Nothing is clamped in full-screen mode or before a position exists.
        if (!isSmall) return@LaunchedEffect
        val vs = model.viewState
        if (vs.offsetBack.x == Offset.Infinite.x) return@LaunchedEffect
        val (s, o) = clampSmallWindow(
            vs.scaleBack, vs.offsetBack, parentWidth, parentHeight, originWidth, originHeight,
        )
        // Values are written only when clamping changed them, which avoids pushing identical state
        // into the view model.
        if (s != vs.scaleBack) model.setBackScale(s)
        if (o != vs.offsetBack) model.setBackOffset(o)
    }

    val outerModifier = if (isSmall) {
        Modifier
            .zIndex(1f)
            .width(SmallWindowBaseWidth)
            .aspectRatio(contentRatio)
            .offset {
                IntOffset(
                    model.viewState.offsetBack.x.roundToInt(),
                    model.viewState.offsetBack.y.roundToInt(),
                )
            }
            .graphicsLayer {
                // The scale is applied after the offset, about the window centre, which is why
                // clampSmallWindow measures its margins from the centre.
                scaleX = model.viewState.scaleBack
                scaleY = model.viewState.scaleBack
            }
            .pointerInput(Unit) { detectTapGestures { onSmallClick() } }
            .pointerInput(parentWidth, parentHeight, contentRatio) {
                // Keyed on the parent size and ratio so the gesture handler restarts and clamps
                // against the current bounds.
                detectTransformGestures { _, pan, zoom, _ ->
                    val vs = model.viewState
                    // The scale is clamped first so that the clamped value, not the raw zoomed
                    // one, converts the pan below.
                    val newScale = clampSmallWindow(
                        vs.scaleBack * zoom, vs.offsetBack,
                        parentWidth, parentHeight, originWidth, originHeight,
                    ).first
                    // The pan arrives in this layer's unscaled local space, so multiplying it by
                    // the scale turns it into parent pixels before the offset is clamped.
                    val (s, o) = clampSmallWindow(
                        newScale, vs.offsetBack + pan * newScale,
                        parentWidth, parentHeight, originWidth, originHeight,
                    )
                    model.setBackScale(s)
                    model.setBackOffset(o)
                }
            }
            .shadow(3.dp, SmallWindowShape)
            .background(Color.White, SmallWindowShape)
            .padding(1.dp)
    } else {
        // The small branch above adds a shadow, a white background and 1.dp of padding, which draw
        // a thin white border around the clipped inner box.
        Modifier
            .zIndex(0f)
            .fillMaxSize()
    }
    // Inner clip when small so the content corners follow the outer background's corners.
    val innerModifier = if (isSmall) {
        Modifier
            .fillMaxSize()
            .clip(SmallWindowShape)
            .background(Color.Black)
    } else {
        Modifier.fillMaxSize()
    }
    Box(modifier = outerModifier) {
        Box(modifier = innerModifier) { content() }
    }
}

@Composable
fun BackVideoView(modifier: Modifier = Modifier, model: MainViewModel) {
    val uiState = model.configState.collectAsStateWithLifecycle()
    // Set while the player is running and passed to the player as isSmallBox.
    var openVideo by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        Box(modifier = Modifier.fillMaxSize()) {
            RtspVideoView(
                url = uiState.value.backRtsp,
                modifier = Modifier.fillMaxSize(),
                netThreshold = uiState.value.backSize.first,
                area = uiState.value.backSize.second,
                initialScaleType = RtspGlSurfaceView.ScaleType.CENTER_CROP,
                isSmallBox = openVideo,
                onPlayerStart = { openVideo = true },
                onVideoSizeChanged = { width, height ->
                    openVideo = true
                    if (width != uiState.value.backSize.first || height != uiState.value.backSize.second) {
                        // Only a size that differs from the stored backSize is saved, so repeated
                        // callbacks with the same size cause no writes; the saved pair then feeds
                        // netThreshold and area.
                        model.saveConfig(uiState.value.copy(backSize = Pair(width, height)))
                    }
                },
                onPlayerStop = {
                    openVideo = false
                    val backCameraRtspAddr = BackCameraUtil.getInstance().getBackCameraRtspAddr()
                    if (!backCameraRtspAddr.isNullOrEmpty() && backCameraRtspAddr != uiState.value.backRtsp) {
                        // After a stop, a non-empty address from BackCameraUtil that differs from
                        // backRtsp replaces it; saving changes uiState, which passes the new url
                        // to RtspVideoView.
                        val cfg = uiState.value.copy(backRtsp = backCameraRtspAddr)
                        model.saveConfig(cfg)
                    }
                }
            )
        }
    }
}
