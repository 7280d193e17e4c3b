package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.koin.compose.viewmodel.koinViewModel
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.pipecrawler.ui.theme.LightGrayBg
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.Stroke
import com.garnelio.robot.pipecrawler.ui.theme.TealBackground

@Composable
fun WaterMarkPreview() {
    PipeCrawlerTheme {
        WaterMarkBottomSheet(model = koinViewModel(), onDismiss = {})
    }
}


@Composable
private fun AlignButton(
    icon: ImageBitmap,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val bgColor = if (isActive) TealBackground
    else LightGrayBg
    IconButton(
        modifier = modifier.background(bgColor, RoundedCornerShape(4.dp)),
        onClick = onClick
    ) {
        Image(
            modifier = Modifier
                .size(36.dp)
                .padding(4.dp),
            contentDescription = null,
            bitmap = icon
        )
    }
}
@Composable
fun ColorSwatchButton(
    modifier: Modifier = Modifier,
    color: Int,
    onColorPicked: (Color) -> Unit
) {
    var showPopup by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .size(54.dp)
                .background(Color(color), RoundedCornerShape(4.dp))
                .border(2.dp, Color.Black, RoundedCornerShape(4.dp))
                .clickable {
                    showPopup = true
                }
        )
        if (showPopup) {
            // Keyed on the callback so a new onColorPicked is used. Picking a colour also closes
            // the popup.
            val onPicked = remember(onColorPicked) {
                { color: Color ->
                    onColorPicked.invoke(color)
                    showPopup = false
                }
            }
            ColorSwatchPickerPopup(
                onDismissRequest = { showPopup = false },
                onPickedColor = onPicked
            )
        }
    }


}
@Composable
fun ColorSwatchPickerPopup(
    onDismissRequest: () -> Unit,
    onPickedColor: (color: Color) -> Unit
){
    val triangleWidth = 10.dp
    // Written during positioning and read while the arrow is drawn. Because it is state, the arrow
    // redraws once the final position is known.
    val arrowBias = remember {
        mutableFloatStateOf(0.5f)
    }
    val density = LocalDensity.current
    // The gap is converted with the current density, and the position provider below is rebuilt
    // when this value changes.
    val gapPx = with(density) { 4.dp.toPx().toInt() }
    // Centres the popup below the anchor, keeps it inside the window and aims the arrow at the anchor.
    val positionProvider = remember(gapPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                val anchorCenterX = anchorBounds.left + anchorBounds.width / 2
                val x = (anchorCenterX - popupContentSize.width / 2)
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                // The popup is always placed below the anchor and is never clamped vertically.
                val y = anchorBounds.bottom + gapPx

                // The content size can be zero before the popup has been measured. This avoids a
                // division by zero and centres the arrow until a real width arrives.
                if (popupContentSize.width > 0) {
                    // Fraction of the popup's width at which the anchor's centre falls. For
                    // example, a 300 px popup clamped to x = 0 under an anchor centred at 60 px
                    // gives a bias of 0.2, so the arrow sits a fifth of the way across.
                    val bias = (anchorCenterX - x).toFloat() / popupContentSize.width
                    arrowBias.floatValue = bias.coerceIn(0f, 1f)
                } else {
                    arrowBias.floatValue = 0.5f
                }
                return IntOffset(x, y)
            }
        }
    }
    // A focusable popup receives outside taps and back presses, and both reach onDismissRequest.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = true
        )
    ) {
        PipeCrawlerTheme {
            val colorRow = listOf(Color.White, Color.Yellow, Color.Cyan, Color.Green, Color.Magenta, Color.Red, Color.Blue, Color.Black)
            Column(
                modifier = Modifier
                    .width(150.dp)
                    .shadow(8.dp, RoundedCornerShape(8.dp))
                    .background(LightGrayBg, RoundedCornerShape(8.dp))
                    .border(1.dp, Stroke, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                ) {
                    Canvas(
                        Modifier
                            .matchParentSize()
                    ) {
                        val w = size.width
                        val triangleW = triangleWidth.toPx()
                        val half = triangleW / 2f
                        // The arrow's centre follows the bias, so it points back at the anchor
                        // even after the popup has been shifted sideways.
                        val x = w * arrowBias.floatValue
                        val path = Path().apply {
                            // The apex is at the top of the strip and the base lies along its
                            // bottom edge, so the triangle points up toward the anchor.
                            moveTo(x - half, size.height)
                            lineTo(x, 0f)
                            lineTo(x + half, size.height)
                            close()
                        }
                        drawPath(
                            path = path,
                            color = LightGrayBg,
                            style = Fill
                        )

                        // This draws after the fill so the outline stays visible on top of it.
                        drawPath(
                            path = path,
                            color = Stroke,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx())
                        )
                    }

                    Box(
                        Modifier
                            .matchParentSize()
                            .offset(y = 1.dp)
                            .background(LightGrayBg)
                    )
                }

                colorRow.forEach { color->
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 4.dp)
                            .clickable {
                                onPickedColor.invoke(color)
                            }
                            .fillMaxWidth()
                    ) {
                        Box(
                            modifier = Modifier
                                .padding(vertical = 8.dp)
                                .fillMaxWidth()
                                .height(2.dp)
                                .background(color)
                        )
                    }
                }
            }
        }
    }
}
