/*
 * Draws a progress bar as a dark rounded track whose padded interior holds a rose fill sized as a
 * fraction of that interior.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnelio.robot.pipecrawler.ui.theme.DeepRose
import com.garnelio.robot.pipecrawler.ui.theme.RichBlack

private val CAPSULE_TRACK_PADDING = 5.dp

/**
 * Rounded progress bar whose fill covers [progress] of the width, clamped to 0..1.
 */
@Composable
fun CustomProgressBar(
    progress: Float = 0.8f,
    modifier: Modifier = Modifier
) {
    // The background comes before the padding, so the 4.dp inset stays RichBlack and frames the
    // fill; with the order reversed only the inner area would be coloured.
    Box(
        modifier = modifier
            .background(RichBlack, RoundedCornerShape(5.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The fraction applies to the padded inner width: a 200.dp bar with progress 0.8 has a
        // 192.dp interior and a 153.6.dp fill.
        Spacer(
            Modifier
                .fillMaxWidth(fraction = progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(DeepRose, RoundedCornerShape(3.dp))
        )
    }
}
