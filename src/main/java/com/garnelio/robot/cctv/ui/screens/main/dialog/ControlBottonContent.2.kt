/*
 * Draws a direction pad in a ConstraintLayout scope: a rounded, coloured text label in the middle
 * with one arrow icon pinned to each of its four sides. Each invocation resets the scope, creates
 * fresh references and reapplies every constraint. It saves the scope's helpers hash before this
 * work and compares it afterwards, so the supplied callback fires only when the hash changed.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.LightGrey

class ControlBottonContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val colors: Pair<Color, Color>,
    private val text: String,
) :
    Function2<Composer?, Int, Unit> {
    @Composable
    override fun invoke(composer: Composer?, i: Int) {
        //데이터 추적 작업
        contentTracker.value = Unit


        // Saved before reset so the check at the end can tell whether this pass changed the
        // helpers.
        val helpersHashCode = scope.helpersHashCode
        // Clears the previous pass's references so createRefs hands out a new set each time.
        scope.reset()
        // Order matters: the first reference is the central label, then the left, right, top and
        // bottom arrows.
        val (ButtonColorShape, arraLeft, arraRight, arraTop, arraBottom) = scope.createRefs()

        // constrainAs는 ConstraintLayoutScope 안에서만 호출 가능
        with(scope) {
            //Left button rendering
            Icon(
                painter = painterResource(R.drawable.arra_icon),
                tint = LightGrey,
                modifier = Modifier.constrainAs(arraLeft) {
                    // The arrow's end touches the label's start, and linking both top and bottom
                    // centres it vertically.
                    end.linkTo(ButtonColorShape.start)
                    top.linkTo(ButtonColorShape.top)
                    bottom.linkTo(ButtonColorShape.bottom)
                }.fillMaxSize(0.230769F),
                contentDescription = "leftBtn"
            )

            //TopSide button rendering
            Icon(
                painter = painterResource(R.drawable.arra_icon),
                tint = LightGrey,
                modifier = Modifier.constrainAs(arraTop) {
                    // Rotated 90 degrees, this arrow sits above the label, centred horizontally by
                    // its start and end links.
                    bottom.linkTo(ButtonColorShape.top)
                    start.linkTo(ButtonColorShape.start)
                    end.linkTo(ButtonColorShape.end)
                }.fillMaxSize(0.230769F).rotate(90F),
                contentDescription = "topBtn"
            )

            //RightSide button rendering
            Icon(
                painter = painterResource(R.drawable.arra_icon),
                tint = LightGrey,
                modifier = Modifier
                    .rotate(180F)
                    .constrainAs(arraRight) {
                        // Here rotate comes before constrainAs, so this arrow faces opposite to
                        // the left one.
                        start.linkTo(ButtonColorShape.end)
                        top.linkTo(ButtonColorShape.top)
                        bottom.linkTo(ButtonColorShape.bottom)
                    }
                    .fillMaxSize(0.230769F),
                contentDescription = "rightBtn"
            )

            //BottomSide button rendering
            Icon(
                painter = painterResource(R.drawable.arra_icon),
                tint = LightGrey,
                modifier = Modifier.constrainAs(arraBottom) {
                    // Rotated -90 degrees, opposite to the top arrow, and placed below the label.
                    top.linkTo(ButtonColorShape.bottom)
                    start.linkTo(ButtonColorShape.start)
                    end.linkTo(ButtonColorShape.end)
                }.fillMaxSize(0.230769F).rotate(-90F),
                contentDescription = "bottomBtn"
            )

            // A 50 percent corner radius gives a pill shape, or a circle when the label is square.
            val ButtonColorShapeModfier = Modifier
                .background(colors.first, RoundedCornerShape(50))


            // The label takes 30 percent of the maximum size and centres its text in that area,
            // while each arrow takes about 23 percent.
            val recordModifier = ButtonColorShapeModfier.constrainAs(ButtonColorShape) {
                centerTo(parent) //1. 중심 정렬 (Center)
                top.linkTo(parent.top) // 2. 상단 여백을 부모 상단에 자동으로 맞춤
                bottom.linkTo(parent.bottom) // 3. 하단 여백을 부모 하단에 자동으로 맞춤
            }.fillMaxSize(0.3F)
                .wrapContentSize(Alignment.Center)


            // The text itself carries the ButtonColorShape reference, so every arrow is positioned
            // against this element.
            Text(text = text, modifier = recordModifier,
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800,
                textAlign = TextAlign.Center
            )
        }

        // The callback runs after the composition is applied, and only on passes where the hash
        // differs from the one saved before reset.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }
}
