/*
 * Provides two composables: a vertical capsule that shows a zoom level, splitting optical and
 * digital zoom into two overlapping fills, and a rounded button with an icon, an optional label
 * and a pressed colour. The zoom bar either passes one linear fraction to
 * VerticalCapsuleProgressBar or draws its own capsule with two fills: a secondary fill for total
 * zoom and a foreground fill capped at the optical share. The button gives its own interaction
 * source to the Material Button so it can recolour itself while held.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.ui.theme.RichBlack
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen

/**
 * Maps zoom to a fill fraction measured from the bottom. When digital zoom is on and zoomMax
 * exceeds opticalZoomMax, the bar height counts as opticalZoomMax units for optical zoom plus
 * zoomMax/opticalZoomMax units for digital zoom, so a large digital range takes only a short top
 * segment.
 */
@Composable
fun VerticalZoomCapsuleProgressBar(
    modifier: Modifier = Modifier,
    zoom: Float = 5f,
    zoomMax: Int = 10,
    opticalZoomMax: Int = 10,
    digitalZoomEnabled: Boolean = true,
    alpha: Float = 1f,
    progressColor: Color = Color.White,
    secondColor: Color = Color(0xFF9FB2BB),
) {
    // In the linear case the fraction is zoom divided by the smaller maximum, so zoom 4 with
    // maxima 8 and 10 gives 0.5. A non-positive maximum yields 0 instead of a division by zero,
    // and the fraction is passed on unclamped.
    if (!digitalZoomEnabled || zoomMax <= opticalZoomMax) {
        // Single progress — linear optical only
        val progress = minOf(zoomMax, opticalZoomMax).let { if (it > 0) zoom / it else 0f }
        VerticalCapsuleProgressBar(
            modifier = modifier,
            progress = progress,
            alpha = alpha,
            progressColor = progressColor,
        )
    } else {
        // Compute scaled progress based on zoom thresholds
        val totalSpace = zoomMax.toFloat() / opticalZoomMax.toFloat()
        // For example, opticalZoomMax 10 and zoomMax 40 give totalSpace 4 and fullHeight 14.
        val fullHeight = opticalZoomMax + totalSpace
        val normalizedZoom = if (zoom <= opticalZoomMax) {
            zoom
        } else {
            // Digital zoom is expressed as a factor over the optical maximum and added on top of
            // the optical units, so with the maxima above, zoom 20 maps to 20/10 + 10 = 12.
            zoom / opticalZoomMax.toFloat() + opticalZoomMax
        }
        // Both fractions are clamped to 0..1. For zoom 20 the secondary fill is 12/14 ≈ 0.86,
        // while the foreground stops at 10/14 ≈ 0.71, so the gap shows the digital part in
        // secondColor. The foreground Spacer is drawn second and covers the overlap. At zoom 5
        // both fills equal 5/14 and coincide.
        val normalizedZoomProgress = (normalizedZoom / fullHeight).coerceIn(0f, 1f)
        // Optical part of the bar never exceeds the optical share of the full height
        val progress = normalizedZoomProgress.coerceAtMost((opticalZoomMax / fullHeight).coerceIn(0f, 1f))

        // Static capsule with internal progress bars
        Box(
            modifier = modifier
                .alpha(alpha)
                .background(RichBlack, RoundedCornerShape(50))
                .padding(horizontal = 5.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Background tracker (total zoom fill)
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(normalizedZoomProgress)
                    .background(secondColor, RoundedCornerShape(50))
                    .align(Alignment.BottomCenter),
            )
            // Foreground progress
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(progress)
                    .background(progressColor, RoundedCornerShape(50))
                    .align(Alignment.BottomCenter)
            )
        }
    }
}

@Composable
fun MainButton(
    iconId: Int,
    iconSize: Pair<Dp, Dp> = Pair(94.dp, 70.dp),
    iconAlpha: Float = 1f,
    iconTint: Color? = null,
    color: Color = TealGreen,
    preColor: Color? = null,
    modifier: Modifier = Modifier,
    isDescription: Boolean = false,
    label: String = "",
    softWrap: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit = {}
) {
    // The same source is passed to Button, so isPressed follows the button's own press state and
    // recomposes on press and release.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // While pressed, preColor is used if given; otherwise the base colour is shown at half alpha.
    val backgroundColor = if (isPressed) preColor ?: color.copy(alpha = 0.5f) else color
    val shape = RoundedCornerShape(20.dp)
    // Content is always white, and only the container colour changes with the press state.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = backgroundColor,
        contentColor = Color.White,
    )

    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        interactionSource = interactionSource,
        content = {
            if (isDescription) {
                // In the description layout the label sits to the right of the icon, vertically
                // centred.
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An explicit iconTint takes priority, and iconAlpha only affects the default
                    // white tint. iconSize is read as width, then height.
                    Icon(
                        painter = painterResource(id = iconId),
                        contentDescription = "Button Icon",
                        modifier = Modifier.size(width = iconSize.first, height = iconSize.second),
                        tint = iconTint ?: Color.White.copy(alpha = iconAlpha)
                    )
                    Text(
                        text = label,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        softWrap = softWrap,
                    )
                }
            } else {
                // The icon-only layout uses the same size and tint rules, and label and softWrap
                // have no effect here.
                Icon(
                    painter = painterResource(id = iconId),
                    contentDescription = "Button Icon",
                    modifier = Modifier.size(width = iconSize.first, height = iconSize.second),
                    tint = iconTint ?: Color.White.copy(alpha = iconAlpha)
                )
            }
        }
    )
}
