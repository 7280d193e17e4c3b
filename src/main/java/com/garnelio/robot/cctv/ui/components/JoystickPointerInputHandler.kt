/*
 * Turns touch gestures on the joystick area into normalized GenericEvent values and into highlight
 * state for the drawing code. Each gesture begins at the first down, then updateJoystickState runs
 * for that position and for every drag position, clamping the knob offset to the stick radius and
 * setting at most one pressed flag. On release it reads the final offset before resetting all
 * shared states, then fires either onCenterClick or a zero event. sizeState must already hold the
 * measured size, since every radius comes from its width.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.garnelio.robot.cctv.data.model.GenericEvent
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Handles all pointer input events for the joystick.
 */
internal class JoystickPointerInputHandler(
    private val onCenterClick: () -> Unit,
    private val onAction: (GenericEvent) -> Unit,
    private val isTouchActiveState: MutableState<Boolean>,
    private val sizeState: MutableState<IntSize>,
    private val centerOffsetState: MutableState<Offset>,
    private val isCenterPressedState: MutableState<Boolean>,
    private val isLeftPressedState: MutableState<Boolean>,
    private val isRightPressedState: MutableState<Boolean>,
    private val isTopPressedState: MutableState<Boolean>,
    private val isBottomPressedState: MutableState<Boolean>
) : PointerInputEventHandler {

    /**
     * Loops for as long as the pointer input scope lives, handling one gesture per pass.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Handle one gesture after another for as long as the scope is active
            while (true) {
                val down = this.awaitFirstDown()
                isTouchActiveState.value = true
                
                // Created fresh inside the loop, so each gesture starts with both flags false; the
                // refs let the down call and the drag calls share them.
                val startInCenter = Ref.BooleanRef()
                val hasMovedToOuterRing = Ref.BooleanRef()
                // isFirstCall is true only here, so startInCenter depends solely on where the
                // finger first lands.
                this@JoystickPointerInputHandler.updateJoystickState(
                    startInCenter, hasMovedToOuterRing, onAction, sizeState, centerOffsetState, isCenterPressedState, 
                    isLeftPressedState, isRightPressedState, isTopPressedState, isBottomPressedState, down.position, true
                )

                // drag suspends until this pointer lifts or is cancelled; its result is ignored,
                // so both cases reach the release steps below.
                this.drag(down.id) { change ->
                    this@JoystickPointerInputHandler.updateJoystickState(
                        startInCenter, hasMovedToOuterRing, onAction, sizeState, centerOffsetState, isCenterPressedState, 
                        isLeftPressedState, isRightPressedState, isTopPressedState, isBottomPressedState, change.position, false
                    )
                    change.consume()
                }

                // 1. Calculate sizes *before* resetting state
                val size = this@JoystickPointerInputHandler.sizeState.value
                // For a width of 260 px this gives a radius of about 30 px.
                val centerButtonRadius = (size.width * 0.230769f) / 2f
                val offset = this@JoystickPointerInputHandler.centerOffsetState.value
                // Measured on the clamped knob offset, which is already relative to the center.
                val distance = sqrt(offset.x * offset.x + offset.y * offset.y)

                // 2. Reset states *after* calculation
                isTouchActiveState.value = false
                this@JoystickPointerInputHandler.centerOffsetState.value = Offset.Zero
                this@JoystickPointerInputHandler.isCenterPressedState.value = false
                this@JoystickPointerInputHandler.isLeftPressedState.value = false
                this@JoystickPointerInputHandler.isRightPressedState.value = false
                this@JoystickPointerInputHandler.isTopPressedState.value = false
                this@JoystickPointerInputHandler.isBottomPressedState.value = false

                // 3. Check for click
                if (startInCenter.element && !hasMovedToOuterRing.element && distance <= centerButtonRadius) {
                    onCenterClick()
                } else {
                    // Any other release reports the stick back at rest.
                    onAction(GenericEvent(0f, 0f))
                }
            }
        }
    }

    private fun updateJoystickState(
        startInCenter: Ref.BooleanRef,
        hasMovedToOuterRing: Ref.BooleanRef,
        onAction: (GenericEvent) -> Unit,
        sizeState: MutableState<IntSize>,
        centerOffsetState: MutableState<Offset>,
        isCenterPressedState: MutableState<Boolean>,
        isLeftPressedState: MutableState<Boolean>,
        isRightPressedState: MutableState<Boolean>,
        isTopPressedState: MutableState<Boolean>,
        isBottomPressedState: MutableState<Boolean>,
        position: Offset,
        isFirstCall: Boolean = false
    ) {
        val size = sizeState.value
        // Both axes set the center, but all radii below come from the width alone.
        val center = Offset(size.width / 2f, size.height / 2f)
        val vector = position - center
        val distance = sqrt(vector.x * vector.x + vector.y * vector.y)

        val outerRadius = size.width / 2f
        val centerButtonRadius = (size.width * 0.230769f) / 2f

        if (isFirstCall && distance <= centerButtonRadius) {
            startInCenter.element = true
        }

        // With width 260: outer 130, button 30, so the knob travels up to 100 px.
        val stickRadius = outerRadius - centerButtonRadius
        when {
            // A finger at (0, -200) from center gives distance 200, ratio 0.5, offset (0, -100).
            distance > stickRadius -> {
                val ratio = stickRadius / distance
                centerOffsetState.value = Offset(vector.x * ratio, vector.y * ratio)
            }
            else -> {
                centerOffsetState.value = vector
            }
        }

        val clampedOffset = centerOffsetState.value
        // Scales to about -1..1; y is negated because screen y grows downward, so up is positive.
        // A stick radius of zero or less, as with an unmeasured size, yields 0.
        val x = if (stickRadius > 0) clampedOffset.x / stickRadius else 0f
        val y = if (stickRadius > 0) -clampedOffset.y / stickRadius else 0f 
        
        // Half the center radius, 15 px for width 260.
        val deadZoneRadius = centerButtonRadius * 0.5f

        // Uses the raw finger distance, so movement inside the dead zone sends no event and leaves
        // the gesture a possible tap.
        if (distance > deadZoneRadius) {
            hasMovedToOuterRing.element = true
            onAction(GenericEvent(x.coerceIn(-1f, 1f), y.coerceIn(-1f, 1f)))
        }

        // --- Direction Highlighting Logic ---
        isCenterPressedState.value = false
        // All flags are cleared first so at most one stays true.
        isLeftPressedState.value = false
        isRightPressedState.value = false
        isTopPressedState.value = false
        isBottomPressedState.value = false

        // Because the dead zone is smaller than the center radius, the direction branch only runs
        // beyond the center button; between 15 and 30 px an event is sent yet only the center flag
        // is set.
        when {
            distance <= centerButtonRadius -> {
                isCenterPressedState.value = true
            }
            distance > deadZoneRadius -> {
                // With y pointing down, angles run clockwise on screen: 90 is below, 270 is above;
                // negative results are shifted into 0..360.
                val angle = Math.toDegrees(atan2(vector.y.toDouble(), vector.x.toDouble())).toFloat()
                val normalizedAngle = if (angle < 0) angle + 360 else angle

                // Split into 4 main directions.
                when {
                    // Bottom direction (from 45 to 135 degrees)
                    normalizedAngle in 45f..135f -> {
                        // Ranges overlap at their ends and are checked in order, so exactly 135
                        // counts as bottom; a vector (0, 50) gives 90.
                        isBottomPressedState.value = true
                    }
                    // Left direction (from 135 to 225 degrees)
                    normalizedAngle in 135f..225f -> {
                        isLeftPressedState.value = true
                    }
                    // Top direction (from 225 to 315 degrees)
                    normalizedAngle in 225f..315f -> {
                        isTopPressedState.value = true
                    }
                    // Right direction (from 315 to 45 degrees)
                    else -> {
                        // Covers 0 up to 45 and above 315 up to 360.
                        isRightPressedState.value = true
                    }
                }
            }
        }
        // --- End Direction Highlighting ---
    }
}
