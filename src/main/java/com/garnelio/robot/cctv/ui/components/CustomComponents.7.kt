/*
 * Draws a circular joystick control with a center knob and four direction pads, and keeps the knob
 * offset, the pressed flags and a touch flag in remembered Compose state. When no touch is active
 * and the layout size is known, an external event sets the knob position and picks at most one pad
 * by its angle. The state holders themselves, rather than their values, are passed with the
 * callbacks to controlBottonContent.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightTeal
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen

import kotlin.math.atan2
import kotlin.math.sqrt

@Composable
fun ControlBotton(
    modifier: Modifier = Modifier,
    colors: Pair<Color, Color> = Pair(TealGreen.copy(alpha = .5f), BrightTeal.copy(alpha = .5f)),
    centerIcon: Int = R.drawable.head_center_icon,
    isDescription: Boolean = true,
    label: String = "HOME",
    externalEvent: GenericEvent = GenericEvent(),
    externalCenterPressed: Boolean = false,
    onCenterClick: () -> Unit = {},
    onAction: (GenericEvent) -> Unit = {}
) {
    // Stays IntSize.Zero until layout is measured, and the effect below waits for a non-zero size.
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    var size by sizeState

    val centerOffsetState = remember { mutableStateOf(Offset.Zero) }
    var centerOffset by centerOffsetState
    val centerPressedState = remember { mutableStateOf(false) }
    var centerPressed by centerPressedState
    val leftPressedState = remember { mutableStateOf(false) }
    var leftPressed by leftPressedState
    val rightPressedState = remember { mutableStateOf(false) }
    var rightPressed by rightPressedState
    val topPressedState = remember { mutableStateOf(false) }
    var topPressed by topPressedState
    val bottomPressedState = remember { mutableStateOf(false) }
    var bottomPressed by bottomPressedState
    val isTouchActiveState = remember { mutableStateOf(false) }
    var isTouchActive by isTouchActiveState

    // Mirror the external joystick event onto the center knob and the direction pads
    LaunchedEffect(externalEvent, size) {
        // While a touch is active, external events are ignored, so they cannot overwrite the
        // touch-driven state.
        if(isTouchActive) return@LaunchedEffect
        if (size == IntSize.Zero) return@LaunchedEffect // Wait for layout to calculate size
        val radius = size.width / 2f
        // The knob diameter is 0.230769 of the width; for a width of 260, radius is 130,
        // centerRadius is 30 and maxOffset is 100.
        val centerRadius = size.width * 0.230769f / 2f
        val maxOffset = radius - centerRadius
        val inputX = externalEvent.x * maxOffset
        // Y is negated because screen y grows downward, so event y = 1 gives inputY = -100 and
        // moves the knob up.
        val inputY = -externalEvent.y * maxOffset
        centerOffset = Offset(inputX, inputY)
        val distance =
            sqrt((inputX * inputX + inputY * inputY).toDouble()).toFloat()
        // The knob counts as pressed beyond 20% of centerRadius, which is 6 px in the 260-wide
        // example.
        centerPressed = distance > centerRadius * 0.2f
        leftPressed = false
        rightPressed = false
        topPressed = false
        bottomPressed = false
        // All pads were cleared first, so at most one is set, and only beyond half of
        // centerRadius.
        if (distance > centerRadius * 0.5f) {
            val angle = Math.toDegrees(atan2(inputY.toDouble(), inputX.toDouble())).toFloat()
            // atan2 returns -180..180, which is shifted to 0..360; inputY = -100 with x = 0 gives
            // -90, then 270, which selects UP.
            val angleDeg = if (angle < 0f) angle + 360f else angle

            // The ranges share 135 and 225, and the first match wins, so 135 gives DOWN and 225
            // gives LEFT.
            when {
                angleDeg in 45f..135f -> bottomPressed = true // DOWN
                angleDeg in 135f..225f -> leftPressed = true  // LEFT
                angleDeg in 225f..315f -> topPressed = true   // UP
                else -> rightPressed = true                   // RIGHT
            }
        }
    }

    // RoundedCornerShape(50) means 50 percent corners, which gives a circle on a square modifier.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = Color.Transparent,
        border = BorderStroke(5.dp, Color(0x33FFFFFF)),
    ) {
        controlBottonContent(
            onAction,
            onCenterClick,
            sizeState,
            isTouchActiveState,
            centerOffsetState,
            centerPressedState,
            leftPressedState,
            rightPressedState,
            topPressedState,
            bottomPressedState,
            externalCenterPressed,
            colors,
            isDescription,
            label,
            centerIcon
        )
    }
}
