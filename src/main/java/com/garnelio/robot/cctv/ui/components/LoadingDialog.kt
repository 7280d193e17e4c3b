/*
 * Shows a modal loading indicator in a Compose dialog: a translucent black rounded panel, at most
 * 500 dp wide, with an endlessly spinning image above a message. Inside the dialog, the dialog's
 * view is first passed to ForwardGamepadEvents, and then the themed panel is composed. The spin
 * angle comes from an infinite transition that is remembered across recompositions.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents

/**
 * The caller controls visibility. The dialog stays up while this is composed, and onDismissRequest
 * only reports a request, so the caller must stop composing it to close it.
 */
@Composable
fun LoadingDialog(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    message: String = "Loading..."
) {
    // Back press calls onDismissRequest, but taps outside the panel are ignored. Because
    // usePlatformDefaultWidth is false, the 500 dp cap below sets the width instead of the
    // platform default.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true,
        )
    ) {
        // Read inside the Dialog content, LocalView gives the dialog window's own view, not the
        // activity's.
        LocalView.current.ForwardGamepadEvents()
        PipeCrawlerTheme {
            Column(
                modifier = modifier
                    .widthIn(max = 500.dp)
                    .background(
                        color = Color.Black.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The angle runs linearly from 0 to 360 degrees every 1800 ms and restarts, so at
                // 450 ms the image is turned 90 degrees. Linear easing keeps the wrap from 360
                // back to 0 free of any visible slowdown.
                val infiniteTransition = rememberInfiniteTransition(label = "loading")
                val rotation by infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(
                            durationMillis = 1800,
                            easing = LinearEasing,
                        ),
                    ),
                    label = "rotation",
                )
                Image(
                    painter = painterResource(id = R.drawable.smart_show_loading_img),
                    contentDescription = "loading",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(150.dp)
                        .rotate(rotation)
                )

                // At 30 sp the message is capped at two lines, so longer text is cut off.
                Text(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .wrapContentSize(Alignment.Center),
                    text = message,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    fontSize = 30.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
