/*
 * Draws a fixed 600 by 300 dp update prompt: a bordered, rounded surface holding a
 * ConstraintLayout with a title, a message that highlights a version label, and two side-by-side
 * ActionButtons. Vertically, the title's bottom links to the message's top and the message's
 * bottom links to the buttons' top, so the three rows are spaced within the padded height. The
 * composable takes no parameters and keeps no state.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose

@Composable
internal fun UpdateDialogScreen() {
    Surface(
        modifier = Modifier
            .size(600.dp, 300.dp),
        shape = RoundedCornerShape(10.dp),
        color = DarkSlateGrey,
        tonalElevation = 3.dp,
        shadowElevation = 3.dp,
        border = BorderStroke(2.dp, Color.Black)
    ) {
        ConstraintLayout(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 30.dp)
        ) {

            // The four references are declared together so that later constraints can point at
            // composables declared further down, such as the message linking to updateBtn.
            val (title, message, openLaterBtn, updateBtn) = createRefs()
            Text(
                modifier = Modifier
                    .constrainAs(title) {
                        // With both top and bottom linked, the title is centered between the
                        // parent's top and the message at the default bias.
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        bottom.linkTo(message.top)
                    }
                    .padding(horizontal = 10.dp)
                    .wrapContentSize(Alignment.Center),
                text = "发现新版本",
                fontSize = 38.sp,
                color = Charcoal,
                textAlign = TextAlign.Center
            )

            Text(
                modifier = Modifier
                    .constrainAs(message) {
                        top.linkTo(title.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        // Only updateBtn is used here, which is enough because updateBtn's top is
                        // tied to openLaterBtn's top, so both buttons share one row.
                        bottom.linkTo(updateBtn.top)
                    }
                    .padding(horizontal = 20.dp)
                    .wrapContentSize(Alignment.Center),
                text = buildAnnotatedString {
                    append("检测到新版本 ")
                    withStyle(
                        SpanStyle(
                            color = DustyRose,
                            fontSize = 24 .sp * 1.2f,
                            fontWeight = FontWeight.ExtraBold
                        )
                    ) {
                        append("V1.0.2-Alpha.5")
                    }
                    append("，是否立即升级？")
                },
                fontSize = 28.sp,
                color = Color.Black,
                textAlign = TextAlign.Center
            )

            ActionButton(
                modifier = Modifier
                    .constrainAs(openLaterBtn) {
                        // openLaterBtn is the only button anchored vertically, so changing its
                        // margin or links moves both buttons.
                        top.linkTo(message.bottom, margin = 10.dp)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        // This link, together with updateBtn's start linking back to this button's
                        // end, forms a horizontal chain that spreads the two 194 dp buttons across
                        // the 600 dp width.
                        end.linkTo(updateBtn.start)
                    }
                    .size(194.dp, 54.dp),
                text = "以后再说",
                onClick = {}
            )

            ActionButton(
                modifier = Modifier
                    .constrainAs(updateBtn) {
                        // Copying openLaterBtn's top aligns both buttons, since neither sets its
                        // own height differently.
                        top.linkTo(openLaterBtn.top)
                        start.linkTo(openLaterBtn.end)
                        end.linkTo(parent.end)
                    }
                    .size(194.dp, 54.dp),
                text = "立即升级",
                onClick = {}
            )
        }
    }
}
