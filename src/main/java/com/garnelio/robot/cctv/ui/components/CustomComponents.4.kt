/*
 * Renders two Compose button parts: the content of a main button, shown as either a text label or
 * a tinted icon, and a record button that shows elapsed time. RecordButton turns a millisecond
 * count into a clock string. It dims its container while pressed and runs a blinking alpha
 * animation while recording. It then hands the flag, the animation, the description switch and the
 * time text to RecordButtonContent.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.ui.theme.MutedRed

// Content of the main button: either an icon or a label.
@Composable
fun MainButtonContent(
    isText: Boolean,
    iconRes: Int,
    dimensions: Pair<Dp, Dp>,
    alpha: Float,
    textColor: Color?,
    label: String,
    softWrap: Boolean
) {
    // In text mode, iconRes, dimensions, alpha and textColor are ignored. In icon mode, a null
    // textColor means no tint is applied.
    if (isText) {
        Text(
            text = label,
            fontSize = 26.sp,
            lineHeight = 34.sp,
            fontWeight = FontWeight.W700,
            textAlign = TextAlign.Center,
            color = Color.White,
            softWrap = softWrap
        )
    } else {
        Image(
            painter = painterResource(iconRes),
            contentDescription = "mainBtn_\$",
            modifier = Modifier
                .size(dimensions.first, dimensions.second)
                .alpha(alpha),
            colorFilter = textColor?.let { ColorFilter.tint(it) }
        )
    }
}

@Composable
fun RecordButton(
    modifier: Modifier = Modifier,
    count: Long = 0L,
    isDescription: Boolean = false,
    record: Boolean = false,
    onClick: () -> Unit = {}
) {
    // The same interaction source is passed to Button below, so the press state it reports drives
    // the container colour.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Remembered so the blink value survives recomposition; it starts fully visible at 1.
    val blinkAlpha = remember { Animatable(1f) }

    val containerColor = if (isPressed) {
        MutedRed.copy(alpha = 0.35f)
    } else {
        MutedRed
    }

    // Animation for recording indicator
    LaunchedEffect(record) {
        // The effect restarts whenever record changes, cancelling any running animation. While
        // recording, the infinite animation never returns: it fades from 1 to 0 over 500 ms and
        // back again.
        if (record) {
            blinkAlpha.animateTo(
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(500),
                    repeatMode = RepeatMode.Reverse
                )
            )
        } else {
            // Snapping to 1 keeps the indicator fully visible when recording stops, instead of
            // leaving it at a partial alpha.
            blinkAlpha.snapTo(1f)
        }
    }

    // count is in milliseconds and uses integer division, so 3_725_000 gives 3725 s, which becomes
    // 1 h, 2 min and 5 s.
    val totalSeconds = count / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds / 60) % 60
    val seconds = totalSeconds % 60

    // The hours field is shown only from one hour up: 3_725_000 gives "01:02:05", while 65_000
    // gives "01:05".
    val formattedTime = if (hours > 0) {
        "%02d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }

    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White
        ),
        interactionSource = interactionSource
    ) {
        // The Animatable itself is passed, not its current value.
        RecordButtonContent(record, blinkAlpha, isDescription, formattedTime)
    }
}
