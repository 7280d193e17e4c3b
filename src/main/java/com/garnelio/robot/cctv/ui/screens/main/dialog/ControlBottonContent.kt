/*
 * Builds a directional pad inside a ConstraintLayout: a rounded label in the middle and four arrow
 * icons placed 100dp from it, one on each side. The label is pinned to all parent edges, which
 * centers it. Each icon is tied to the label by a circular constraint whose angle picks its side.
 * All four icons share one drawable and tint and differ only in rotation.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/**
 * Lays out four arrow icons 100dp around a centered label, as the content of a ConstraintLayout.
 */
@Composable
fun ConstraintLayoutScope.ControlBottonConstraints(colors: Pair<Color, Color>, text: String) {
    // Despite its name, paprent refers to the centered label, not the layout's parent; every
    // circular constraint is measured from it.
    val (paprent, leftBtn, right, top, bottom) = createRefs()
    Icon(painter = painterResource(id = R.drawable.arra_icon),
        contentDescription = "leftBtn",
        modifier = Modifier.constrainAs(leftBtn,
            remember(paprent) { CircularAroundCenter270(paprent) }
        ).fillMaxSize(0.230769f),
        tint = LightGrey)

    Icon(painter = painterResource(id = R.drawable.arra_icon),
        contentDescription = "topBtn",
        modifier = Modifier.constrainAs(top,
            remember(paprent) { CircularAroundCenter0(paprent) }
        ).fillMaxSize(0.230769f)
            .rotate(90f),
        tint = LightGrey
        )

    Icon(painter = painterResource(id = R.drawable.arra_icon),
        contentDescription = "rightBtn",
        modifier = Modifier.rotate(180f).constrainAs(right,
            remember(paprent) { CircularAroundCenter90(paprent) }
        )
            .fillMaxSize(0.230769f),
        tint = LightGrey)

    Icon(painter = painterResource(id = R.drawable.arra_icon),
        contentDescription = "bottomBtn",
        modifier = Modifier.constrainAs(bottom,
            remember(paprent) { CircularAroundCenter180(paprent) }
        ).fillMaxSize(0.230769f)
            .rotate(-90f),
        tint = LightGrey)

    Text(text = text,
        modifier = Modifier.background(colors.first, RoundedCornerShape(50))
            .constrainAs(paprent, remember { ParentEdgesConstraint })
            .fillMaxSize(0.3f)
            .wrapContentSize(align = Alignment.Center),
        color = Color.White, fontSize = 30.sp,
        fontWeight = FontWeight.W800,
        textAlign = TextAlign.Center
    )
}
