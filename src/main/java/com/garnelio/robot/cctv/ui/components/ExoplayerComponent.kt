/*
 * Plays a list of video URIs full screen with Media3 ExoPlayer and lays a top bar over it with a
 * back arrow and the path of the item now playing. The player is built once, loaded with every
 * path, moved to initialIndex and started. A listener copies the player's current item index into
 * Compose state, and the bar's text reads that state. The PlayerView controller's visibility is
 * copied into showControls, so the bar slides in and out with the built-in controls. The player is
 * released when the composable leaves composition.
 */
package com.garnelio.robot.cctv.ui.components

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun ExoplayerComponent(
    videoPaths: List<String>,
    initialIndex: Int,
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Set by the controller visibility listener below; starting at true shows the bar before the
    // first callback arrives.
    var showControls by remember { mutableStateOf(true) }
    // Index into videoPaths for the bar's text; only the player listener changes it after the
    // first composition.
    var currentPlayingIndex by remember { mutableIntStateOf(initialIndex) }

    // Create a player instance
    val exoPlayer = remember {
        // Pausing at the end of each item stops the player from moving on to the next path by
        // itself.
        ExoPlayer
            .Builder(context)
            .setPauseAtEndOfMediaItems(true)
            .build()
            .apply {
            setMediaItems(videoPaths.map { MediaItem.fromUri(it) })
            // Seeking before prepare makes loading begin at the chosen item, so an initialIndex of
            // 2 starts the third path at 0 ms.
            seekTo(initialIndex, 0L)
            prepare()
            playWhenReady = true

            addListener(object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // The player holds one item per path in the same order, so its index can index
                    // videoPaths directly.
                    currentPlayingIndex = currentMediaItemIndex
                }
            })
        }
    }

    // Clean up the player on disposal
    DisposableEffect(Unit) {
        onDispose {
            // The effect is keyed on Unit, so release runs once, when the composable leaves
            // composition.
            exoPlayer.release()
        }
    }

    // Create the video view
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = {
            PlayerView(context).apply {
                player = exoPlayer
                useController = true
                setControllerVisibilityListener(
                    PlayerView.ControllerVisibilityListener {
                        // Any state other than VISIBLE hides the bar, which keeps it in step with
                        // the player controls.
                        showControls = it == View.VISIBLE
                    }
                )
                // MATCH_PARENT lets the view fill the AndroidView host, which fillMaxSize
                // stretches over the available space.
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
    )

    // Show the current video path at the top
    AnimatedVisibility(
        visible = showControls,
        enter = slideInVertically(
            initialOffsetY = { fullHeight: Int ->
                -fullHeight
            }
        ),
        exit = slideOutVertically(
            targetOffsetY = { fullHeight ->
                -fullHeight
            }
        )
    ) {
        // The black-to-transparent gradient darkens the top so the white text can be read over the
        // video. The enter and exit offsets of -fullHeight slide the bar in from above the top
        // edge and back out the same way.
        Row(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.Black,
                            Color.Gray,
                            Color.Transparent
                        ),
                    ),
                )
                .padding(horizontal = 30.dp)
                .fillMaxWidth()
                .height(120.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "back",
                modifier = Modifier
                    .size(100.dp)
                    .clickable { onBack() },
                tint = Color.White
            )

            // Shows the raw path string and updates whenever the listener changes
            // currentPlayingIndex.
            Text(
                text = videoPaths[currentPlayingIndex],
                modifier = Modifier
                    .padding(start = 20.dp),
                color = Color.White,
                fontSize = 38.sp
            )
        }
    }
}
