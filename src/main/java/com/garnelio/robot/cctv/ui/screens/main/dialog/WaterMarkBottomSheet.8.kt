package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Colour swatch picker content and a single colour swatch button.

/**
 * Expanded swatch picker: a dark arrow-bubble panel with a grid of colour
 * squares, 6 per row, 10dp gaps.
 */
@Composable
private fun ColorSwatchPickerContent(
    tailOffset: Dp,
    tailWidthDp: MutableFloatState,
    onColorSelected: (Color) -> Unit,
) {
    // The background is applied before both paddings, so the bubble shape and its tail span the
    // whole panel. The top padding of tailOffset then keeps the swatches below the tail.
    Column(
        modifier =
            Modifier
                .background(
                    color = Color(0xFF3A3A3A),
                    shape = ArrowBubbleShape(tailOffset = tailOffset, tailWidthDp = tailWidthDp.floatValue),
                ).padding(top = tailOffset)
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The last row may be short: 14 colours give rows of 6, 6 and 2. An empty list leaves only
        // the padded bubble.
        SwatchColors.chunked(6).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { color ->
                    ColorSwatch(color = color, onClick = { onColorSelected(color) })
                }
            }
        }
    }
}

@Composable
private fun ColorSwatch(
    color: Color,
    onClick: () -> Unit,
) {
    // A fully transparent colour means "none": shown white with a red diagonal.
    val isNone = color.alpha == 0f
    // The clip comes before the background and the click, so both the fill and the ripple keep the
    // 6dp rounded corners.
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isNone) Color.White else color)
                .border(1.dp, Color.Black.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
                .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isNone) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The line runs from bottom-left to top-right. The stroke width is in pixels, not
                // dp.
                drawLine(
                    color = Color.Red,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                    strokeWidth = 3f,
                )
            }
        }
    }
}

/**
 * A rounded panel with a triangular tail of height [tailOffset] and width [tailWidthDp] dp rising
 * from the middle of its top edge.
 */
private class ArrowBubbleShape(private val tailOffset: Dp, private val tailWidthDp: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val tail = with(density) { tailOffset.toPx() }
        val half = with(density) { tailWidthDp.dp.toPx() } / 2f
        val corner = with(density) { 8.dp.toPx() }
        val path = Path().apply {
            addRoundRect(RoundRect(0f, tail, size.width, size.height, CornerRadius(corner)))
            moveTo(size.width / 2f - half, tail)
            lineTo(size.width / 2f, 0f)
            lineTo(size.width / 2f + half, tail)
            close()
        }
        return Outline.Generic(path)
    }
}
