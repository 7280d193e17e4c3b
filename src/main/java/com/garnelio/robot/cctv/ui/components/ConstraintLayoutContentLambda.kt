/*
 * Draws a directional pad in a ConstraintLayout: four arrow icons placed around a circular centre
 * control, each enlarged and recoloured while its pressed flag is true. invoke writes
 * contentTracker, which ConstraintLayoutMeasurePolicy reads, then resets the scope and declares
 * all refs and children again. Every arrow is constrained against the centre ref. If the scope's
 * helpersHashCode changes during the pass, onHelpersChanged runs as a side effect.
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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.LightGrey

/**
 * Press flags and the centre offset come in as MutableState, so writes made elsewhere recompose
 * this content; the plain parameters are fixed per instance.
 */
class ConstraintLayoutContentLambda(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val externalCenterPressed: Boolean,
    private val colors: Pair<Color, Color>,
    private val isCenterPressed: MutableState<Boolean>,
    private val isTouchActive: MutableState<Boolean>,
    private val isLeftPressed: MutableState<Boolean>,
    private val isTopPressed: MutableState<Boolean>,
    private val isRightPressed: MutableState<Boolean>,
    private val isBottomPressed: MutableState<Boolean>,
    private val centerOffset: MutableState<Long>,
    private val isDescription: Boolean,
    private val label: String,
    private val centerIcon: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The measure policy reads this same state, which links each content pass to its
        // measurement.
        contentTracker.value = Unit

        val constraintLayoutScope = scope
        // Read before reset so it can be compared once all children are declared.
        val helpersHashCode = constraintLayoutScope.helpersHashCode
        constraintLayoutScope.reset()

        with(constraintLayoutScope) {
            // Bound in order to the centre box and then the left, right, top and bottom arrows.
            val (topStartCenter, topStartLeft, bottomEndRight, topStartTop, topStartBottom) = constraintLayoutScope.createRefs()

            // The centre is highlighted while pressed, or while pressed externally without an active touch.
            val centerActive = isCenterPressed.value || (externalCenterPressed && !isTouchActive.value)

            // The arrows share one drawable, one size fraction and a 0.35 alpha, and differ only
            // in rotation and press flag. Keying remember on topStartCenter rebuilds the
            // constraint only when that ref changes. Example: isLeftPressed true gives scale 1.2
            // and colors.second, false gives 1.0 and LightGrey.
            Icon(
                painter = painterResource(R.drawable.arra_icon),
                contentDescription = "leftBtn",
                modifier = Modifier.constrainAs(topStartLeft, remember(topStartCenter) { ControlBottomLeftConstraint(topStartCenter) })
                    .fillMaxSize(0.230769f)
                    .scale(if (isLeftPressed.value) 1.2f else 1.0f)
                    .alpha(0.35f),
                tint = if (isLeftPressed.value) colors.second else LightGrey
            )

            Icon(
                painter = painterResource(R.drawable.arra_icon),
                contentDescription = "topBtn",
                modifier = Modifier.constrainAs(topStartTop, remember(topStartCenter) { ControlBottomTopConstraint(topStartCenter) })
                    .fillMaxSize(0.230769f)
                    .rotate(90.0f)
                    .scale(if (isTopPressed.value) 1.2f else 1.0f)
                    .alpha(0.35f),
                tint = if (isTopPressed.value) colors.second else LightGrey
            )

            // Here rotate(180) comes first in the chain, ahead of constrainAs, while the other
            // arrows rotate after sizing.
            Icon(
                painter = painterResource(R.drawable.arra_icon),
                contentDescription = "rightBtn",
                modifier = Modifier.rotate(180.0f)
                    .constrainAs(bottomEndRight, remember(topStartCenter) { ControlBottomRightConstraint(topStartCenter) })
                    .fillMaxSize(0.230769f)
                    .scale(if (isRightPressed.value) 1.2f else 1.0f)
                    .alpha(0.35f),
                tint = if (isRightPressed.value) colors.second else LightGrey
            )

            Icon(
                painter = painterResource(R.drawable.arra_icon),
                contentDescription = "bottomBtn",
                modifier = Modifier.constrainAs(topStartBottom, remember(topStartCenter) { ControlBottomBottomConstraint(topStartCenter) })
                    .fillMaxSize(0.230769f)
                    .rotate(-90.0f)
                    .scale(if (isBottomPressed.value) 1.2f else 1.0f)
                    .alpha(0.35f),
                tint = if (isBottomPressed.value) colors.second else LightGrey
            )

            // Remembered without a key, so it is built once and receives the centerOffset state
            // object itself rather than its current value.
            val centerOffsetDp = remember { ControlBottomCenterOffset(centerOffset) }
            // Example: isCenterPressed false, externalCenterPressed true and isTouchActive false
            // give centerActive true, so scale 1.2 and colors.second; with isTouchActive true it
            // falls back to colors.first at 1.0. copy(alpha = 1.0f) makes either colour opaque,
            // and RoundedCornerShape(50) rounds the corners by 50 percent.
            Box(
                modifier = Modifier.offset(centerOffsetDp)
                    .constrainAs(topStartCenter, remember { ControlBottomCenter })
                    .fillMaxSize(0.230769f)
                    .scale(if (centerActive) 1.2f else 1.0f)
                    .background(
                        color = (if (centerActive) colors.second else colors.first).copy(alpha = 1.0f),
                        shape = RoundedCornerShape(50)
                    ),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                // Exactly one of the bold white label or the centerIcon image is drawn.
                if (isDescription) {
                    Text(
                        text = label,
                        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                } else {
                    // The 13.dp padding insets the icon from the round edge of the filled box.
                    Image(
                        painter = painterResource(centerIcon),
                        contentDescription = "head_center",
                        modifier = Modifier.fillMaxSize().padding(13.dp)
                    )
                }
            }
        }

        val newHashCode = constraintLayoutScope.helpersHashCode
        // A differing hash means the helpers changed during this pass.
        if (newHashCode != helpersHashCode) {
            // SideEffect runs onHelpersChanged after the composition is applied, not during
            // composition.
            SideEffect(onHelpersChanged)
        }
    }
}
