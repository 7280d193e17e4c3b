/*
 * Draws one cell of a lazy media grid as a fixed 320 by 180 dp rounded card, with a Glide image
 * loaded from the item's path and cropped to fill it. The class holds the item list, a shared
 * MediaState and two callbacks, and the grid asks it for each cell by index. Taps on the image go
 * to MediaImageClick. While mediaState.selected is true, a checkbox in the top-left corner also
 * appears and sends its taps to MediaCheckClick. A centered column overlays a play icon when
 * item.type is true, plus the resolution text.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bumptech.glide.integration.compose.GlideImage
import com.garnelio.robot.cctv.data.model.MediaData
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.DeepSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen

@OptIn(com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi::class)
internal class MediaInfoItemContent(
    private val items: List<MediaData>,
    private val mediaState: MediaState,
    private val onToggleCheck: (item: MediaData) -> Unit,
    private val onDisplayImageClick: (item: MediaData) -> Unit
) : LazyGridItemsContent {

    @Composable
    override fun LazyGridItemScope.Item(index: Int) {
        // index must lie in 0 until items.size; any other value throws IndexOutOfBoundsException
        // here.
        val item = items[index]

        // Clipping before the background keeps both the image and the slate fill inside the same
        // 15.dp corners.
        Box(
            modifier = Modifier
                .size(320.dp, 180.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(DeepSlateGrey, RoundedCornerShape(15.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Crop scales the image to cover the card and trims the overflow: a 4:3 image is
            // scaled to 320 by 240 dp and loses 30 dp at the top and bottom.
            GlideImage(
                model = item.path,
                contentDescription = "media",
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        // Passes mediaState and both callbacks on, so how a tap is handled is
                        // decided in MediaImageClick, not here.
                        MediaImageClick(mediaState,onToggleCheck, item, onDisplayImageClick)
                    },
                contentScale = ContentScale.Crop,
            )

            // Selection checkbox, shown only while in selection mode
            if (mediaState.selected) {
                // Declared after the image, this box sits on top of it, so taps in its 30 dp
                // square reach its clickable instead of the image.
                Box(
                    modifier = Modifier
                        .padding(15.dp)
                        .size(30.dp)
                        .background(
                            if (item.checked) TealGreen else Color.White,
                            RoundedCornerShape(5.dp)
                        )
                        .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
                        .align(Alignment.TopStart)
                        .clickable {
                            MediaCheckClick(onToggleCheck, item)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (item.checked) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color.Yellow
                        )
                    }
                }
            }
            // Has no pointer modifiers, so taps on the icon or text fall through to the image
            // below.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (item.type) Image(
                    painter =  painterResource(R.drawable.group_play_icon),
                    contentDescription = null,
                    modifier = Modifier.size(
                        60.dp
                    )
                )
                Text(
                    text = item.resolution,
                    color = Color.White,
                    fontSize = 24.sp
                )
            }
        }
    }
}
