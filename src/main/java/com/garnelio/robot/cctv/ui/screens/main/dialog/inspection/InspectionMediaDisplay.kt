/*
 * Shows the media of one inspection as full-screen, horizontally swipeable pages, each rendering a
 * zoomable image or a video player depending on the media type. Every page has its own top overlay
 * with a back arrow and the file name, which slides in and out. Tapping an image toggles that
 * overlay, while for video the overlay follows the visibility of the player's own controls,
 * reported back through a callback. Each video page builds its own ExoPlayer and releases it when
 * the page leaves composition.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.garnelio.robot.cctv.data.local.entity.InspectionWithMedia
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.github.drarilio.zoomimage.GlideZoomAsyncImage
import java.io.File

@Composable
fun InspectionMediaDisplay(
    data: InspectionWithMedia,
    initPage: Int = 0,
    onBack: () -> Unit
) {
    val mediaList = data.mediaList
    // The page count is read from the list size, so an empty list yields no pages; initPage 2 with
    // five items opens on the third item.
    val pageState = rememberPagerState(initialPage = initPage, pageCount = { mediaList.size })
    HorizontalPager(
        state = pageState,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        pageSpacing = 8.dp
    ) { page ->
        val currentMedia = mediaList[page]
        // Held per page, so toggling the overlay on one page does not change it on the others.
        var showOverlay by remember { mutableStateOf(true) }
        
        Box(modifier = Modifier
            .fillMaxSize()
            // Swallow vertical drag gestures on the page
            .pointerInput(Unit) {
                // The empty handler consumes vertical drags, so they stop at the page instead of
                // reaching enclosing containers; horizontal swipes still reach the pager.
                detectVerticalDragGestures { _, _ -> }
            }
        ) {
            // Any type other than IMAGE is handed to the video player.
            when (currentMedia.type) {
                MediaType.IMAGE -> {
                    GlideZoomAsyncImage(
                        model = currentMedia.path,
                        contentDescription = "Inspection Image",
                        modifier = Modifier.fillMaxSize(),
                        onTap = { showOverlay = !showOverlay }
                    )
                }
                else -> VideoPlayerItem(currentMedia.path) { showOverlay = it }
            }
            // The negative offset slides the bar in from, and back out to, its own full height
            // above the top edge.
            AnimatedVisibility(
                visible = showOverlay,
                enter = slideInVertically { -it },
                exit = slideOutVertically { -it }
            ) {
                Row(
                    modifier = Modifier
                        .background(Brush.verticalGradient(listOf(Color.Black, Color.Gray, Color.Transparent)))
                        .padding(horizontal = 30.dp)
                        .fillMaxWidth()
                        .height(120.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.ArrowBack,
                        "back",
                        modifier = Modifier
                            .size(100.dp)
                            .clickable {
                            // Navigation is left to the caller; nothing here changes pager or
                            // player state.
                            onBack.invoke()
                        },
                        tint = Color.White
                    )
                    // Only the last path segment is shown, e.g. "/data/x/clip.mp4" becomes
                    // "clip.mp4".
                    Text(
                        File(currentMedia.path).name,
                        modifier = Modifier.padding(start = 20.dp),
                        color = Color.White,
                        fontSize = 38.sp
                    )
                }
            }
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerItem(path: String, visibilityChangle: (Boolean) -> Unit) {
    val context = LocalContext.current

    // Built once while this item stays in composition; prepare starts loading, but playback begins
    // only when the user presses play, since playWhenReady defaults to false.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(path))
            prepare()
        }
    }

    DisposableEffect(key1 = Unit) {
        // Runs when the page is removed from composition, such as after being swiped far enough
        // away, freeing the decoder and other player resources.
        onDispose { exoPlayer.release() }
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = exoPlayer
                useController = true
                // Shown controls report true and hidden controls false, so the back bar appears
                // and disappears together with the playback controls.
                setControllerVisibilityListener(PlayerView.ControllerVisibilityListener {
                    visibilityChangle.invoke(it == View.VISIBLE)
                })
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
