/*
 * Draws a joystick-style control: a round center knob with four arrow icons around it, whose looks
 * follow shared MutableState flags and an offset. The caller owns these states. They are handed to
 * JoystickPointerInputHandler, which is installed as the pointer input of the whole layout. The
 * layout also writes its measured size into sizeState. The composable reads the states back to
 * scale, tint and move the pieces.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.LightGrey
import kotlin.math.roundToInt

@Composable
fun controlBottonContent(
    onAction: (GenericEvent) -> Unit,
    onCenterClick: () -> Unit,
    sizeState: MutableState<IntSize>,
    isTouchActive: MutableState<Boolean>,
    centerOffset: MutableState<Offset>,
    isCenterPressed: MutableState<Boolean>,
    isLeftPressed: MutableState<Boolean>,
    isRightPressed: MutableState<Boolean>,
    isTopPressed: MutableState<Boolean>,
    isBottomPressed: MutableState<Boolean>,
    externalCenterPressed: Boolean,
    colors: Pair<Color, Color>,
    isDescription: Boolean,
    label: String,
    centerIcon: Int,
) {
    // The handler is rebuilt only when onCenterClick or onAction change. It keeps the state
    // objects it was built with, even if the caller passes new ones while the callbacks stay the
    // same.
    val joystickInput = remember(onCenterClick, onAction) {
        JoystickPointerInputHandler(onCenterClick, onAction, isTouchActive, sizeState, centerOffset,
            isCenterPressed, isLeftPressed, isRightPressed, isTopPressed, isBottomPressed)
    }
    // The handler is both the key and the block of pointerInput. The gesture coroutine therefore
    // restarts only when a new handler is remembered. sizeState is updated on every resize of the
    // full-size layout.
    ConstraintLayout(
        Modifier.fillMaxSize().onSizeChanged { sizeState.value = it }.pointerInput(joystickInput, joystickInput)
    ) {
    val scope = this
    // Creates the five references that tie the four arrows to the center knob.
    val (centerRef, leftRef, rightRef, topRef, bottomRef) = createRefs()
    // An outside press lights the knob only while no touch is active. For example,
    // externalCenterPressed true with isTouchActive true and isCenterPressed false gives false.
    val centerPressed = isCenterPressed.value ||
            (externalCenterPressed && !isTouchActive.value)
    with(scope) {
        // 왼쪽
        Icon(
            painter = painterResource(R.drawable.arra_icon),
            contentDescription = "leftBtn",
            modifier = Modifier.constrainAs(leftRef) {
                // Each arrow sits against one side of the knob and is centered on it along the
                // other axis. Each piece takes about 23% of the layout's width and height. A
                // pressed arrow grows to 1.2 times its size and takes colors.second as its tint.
                this.end.linkTo(centerRef.start)
                top.linkTo(centerRef.top)
                bottom.linkTo(centerRef.bottom)
            }.fillMaxSize(0.230769f)
                .scale(if (isLeftPressed.value) 1.2f else 1f)
                .alpha(0.35f),
            tint = if (isLeftPressed.value) colors.second else LightGrey
        )

        // 위쪽
        Icon(
            painter = painterResource(R.drawable.arra_icon),
            contentDescription = "topBtn",
            modifier = Modifier.constrainAs(topRef) {
                // Uses the same drawable as the left arrow, turned 90 degrees to point up.
                bottom.linkTo(centerRef.top)
                this.start.linkTo(centerRef.start)
                this.end.linkTo(centerRef.end)
            }.fillMaxSize(0.230769f)
                .rotate(90f)
                .scale(if (isTopPressed.value) 1.2f else 1f)
                .alpha(0.35f),
            tint = if (isTopPressed.value) colors.second else LightGrey
        )

        // Turned 180 degrees, the left-pointing drawable points right.
        val rightRefRotate = Modifier
                .rotate(180f)
        // 오른쪽
        Icon(
            painter = painterResource(R.drawable.arra_icon),
            contentDescription = "rightBtn",
            modifier = rightRefRotate.constrainAs(rightRef) {
                this.start.linkTo(centerRef.end)
                top.linkTo(centerRef.top)
                bottom.linkTo(centerRef.bottom)
            }.fillMaxSize(0.230769f)
                .scale(if (isRightPressed.value) 1.2f else 1f)
                .alpha(0.35f),
            tint = if (isRightPressed.value) colors.second else LightGrey
        )

        // 아래쪽
        Icon(
            painter = painterResource(R.drawable.arra_icon),
            contentDescription = "bottomBtn",
            modifier = Modifier.constrainAs(bottomRef) {
                top.linkTo(centerRef.bottom)
                this.start.linkTo(centerRef.start)
                this.end.linkTo(centerRef.end)
            }.fillMaxSize(0.230769f)
                .rotate(-90f)
                .scale(if (isBottomPressed.value) 1.2f else 1f)
                .alpha(0.35f),
            tint = if (isBottomPressed.value) colors.second else LightGrey
        )

        // The lambda form of offset reads centerOffset during placement. Moving the knob then
        // re-places it without recomposing. The arrows stay linked to the knob's constrained
        // position, not to where it is drawn after the offset.
        val onTouchModifer = Modifier.offset {
            IntOffset(
                centerOffset.value.x.roundToInt(),
                centerOffset.value.y.roundToInt()
            )
        }

        // The knob is centered in the parent by linking all four sides. When pressed it is scaled
        // 1.2 times and filled with colors.second. The fill is made fully opaque whatever alpha
        // the given color has.
        Box(
            modifier = onTouchModifer.constrainAs(centerRef) {
                top.linkTo(parent.top)
                this.end.linkTo(parent.end)
                this.start.linkTo(parent.start)
                bottom.linkTo(parent.bottom)
            }.fillMaxSize(0.230769f)
                .scale(if (centerPressed) 1.2f else 1f)
                .background(
                    color = (if (centerPressed) colors.second else colors.first).copy(alpha = 1f),
                    shape = RoundedCornerShape(50)
                )
        ) {
            // With isDescription set, the knob shows label as white text. Otherwise it shows the
            // centerIcon drawable, inset by 13dp.
            if (isDescription) {
                Text(
                    text = label,
                    color = Color(0xFFFFFFFF),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.W700,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .align(Alignment.Center)
                )
            } else {
                Image(
                    painter = painterResource(id = centerIcon),
                    contentDescription = "head_center",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(13.dp)
                )
            }
        }
    }
    }
}
