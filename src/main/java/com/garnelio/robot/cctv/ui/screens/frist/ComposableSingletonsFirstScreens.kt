/*
 * Defines a reusable BoxScope composable lambda that draws a white placeholder text label centred
 * in its box.
 */
package com.garnelio.robot.cctv.ui.screens.frist

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal val contentLambda: @Composable BoxScope.() -> Unit = {
    Text(
        text = "内容区域",
        modifier = Modifier.align(Alignment.Center),
        color = Color.White
    )
}
