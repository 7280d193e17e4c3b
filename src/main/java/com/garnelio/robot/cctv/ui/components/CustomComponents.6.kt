/*
 * Two Compose buttons that draw an icon on a rounded 20dp background. MainTouchButton detects raw
 * taps itself, tints its background while held and reports separate press and release codes
 * through one callback. MainIconButton wraps a Material3 Button and calls onClick on click. It
 * swaps the container color while the button's interaction source reports a press.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun MainTouchButton(
    modifier:Modifier = Modifier,
    iconId : Int,
    iconSize : Pair<Dp, Dp> = 94.dp to 70.dp,
    color: Color = TealGreen,
    preColor: Color? = null,
    onTouchCallback: (Int) -> Unit
) {

    // Set only by the gesture coroutine below, so each change recomposes the background color.
    var isPressed by remember {
        mutableStateOf(false)
    }

    // The elvis belongs to the pressed branch: while held, use preColor if given, otherwise the
    // base color at half alpha, e.g. the default TealGreen at 0.5 alpha when preColor is null.
    val background = if (isPressed) preColor?:color.copy(alpha = 0.5f) else color

    val shape = RoundedCornerShape(20.dp)

    Box(modifier =  modifier
        .background(background, shape = shape)
        .pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    // Report the press immediately and the release once the pointer goes up or
                    // the gesture is cancelled (tryAwaitRelease then returns false)
                    coroutineScope {
                        // The child suspends in tryAwaitRelease, and coroutineScope keeps onPress
                        // from returning until it finishes.
                        launch {
                            tryAwaitRelease()
                            isPressed = false
                            onTouchCallback(Constant.TOUCH_PRESSED_RELEASED)
                        }
                        // Runs while the child is still waiting for release, so TOUCH_PRESSED_ON
                        // is reported before TOUCH_PRESSED_RELEASED for each press.
                        isPressed = true
                        onTouchCallback(Constant.TOUCH_PRESSED_ON)
                    }
                })
        },
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(id = iconId),
            contentDescription = "mainBtn_\$",
            modifier = Modifier.size(width = iconSize.first, height = iconSize.second)
            )
    }
}

@Composable
fun MainIconButton(
    modifier:Modifier = Modifier,
    iconId : Int,
    tint: Color = Color.Black,
    iconSize : Pair<Dp, Dp> = 94.dp to 70.dp,
    colors: Pair<Color, Color> = TealGreen to BrightLime,
    onClick: () -> Unit,
) {
    // The Icon below passes its own tint, so this white only applies to content that does not set
    // a color.
    val contentColor: Color = Color.White
    val interactionSource = remember { MutableInteractionSource() }
    // Turns the Button's press interactions into State, so pressing recomposes with the other
    // color.
    val isPressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(20.dp)

    // With the default pair, a held button shows BrightLime and an idle one TealGreen.
    val containerColor = if (isPressed) colors.second else colors.first
    val buttonColors = ButtonDefaults.buttonColors(containerColor = containerColor,  contentColor = contentColor)

    Button(
        modifier = modifier,
        onClick = onClick,
        colors = buttonColors,
        shape = shape,
        interactionSource = interactionSource,) {
        Icon(
            painter = painterResource(id = iconId),
            contentDescription = "mainBtn_ICON",
            tint = tint,
            modifier = Modifier.size(width = iconSize.first, height = iconSize.second)
        )
    }

}
