/*
 * Draws a card with a horizontal teal gradient background in the outline built by HandleCardShape,
 * with a handle on the side given by position. The background is applied before the padding, so
 * the gradient fills the whole box while the content is laid out only inside the card body.
 * handleOffset and position go to the shape unchanged.
 */
package com.garnelio.robot.cctv.ui.shapes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen

/**
 * 自定义形状和卡片
 */
@Composable
fun CustomHandleCard(
    modifier: Modifier = Modifier,
    handleOffset: Float = 0.5f,
    position: HandlePosition = HandlePosition.Right,
    content: @Composable BoxScope.() -> Unit
) {
    val cardWidth = 80.dp
    // The same 40.dp sets both the handle size passed to the shape and the padding that keeps
    // content off the handle.
    val handleSize = 40.dp

    // 主卡片渐变画刷
    val gradientBrush = Brush.horizontalGradient(
        colors = listOf(
            TealGreen,
            TealGreen.copy(alpha = 0.5f)
        )
    )

    // 为柄部预留内边距
    val handleModifier = when (position) {
        HandlePosition.Left -> Modifier
            .padding(start = handleSize)
        // Right is the default, so a card with no position given reserves 40.dp at its end edge.
        HandlePosition.Right -> Modifier
            .padding(end = handleSize)
        HandlePosition.Top -> Modifier
            .padding(top = handleSize)
        HandlePosition.Bottom -> Modifier
            .padding(bottom = handleSize)
    }

    // The shape also gets 12.dp and 15.dp, whose meaning is set inside HandleCardShape.
    Box(
        modifier = modifier
            .background(
                brush = gradientBrush,
                shape = HandleCardShape(
                    cardWidth,
                    handleSize,
                    handleOffset,
                    12.dp,
                    15.dp,
                    position
                )
            )
            .then(handleModifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Content starts at the top-start corner of the padded area, not of the whole box.
        content()
    }
}
