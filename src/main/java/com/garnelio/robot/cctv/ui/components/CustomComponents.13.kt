package com.garnelio.robot.cctv.ui.components

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey

@SuppressLint("StateFlowValueCalledInComposition", "UnrememberedMutableState")
@Composable
fun AutoResizeText(
    text: String = "交电话费几乎都是符合技术的附件花费",
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = 1,
    minFontSize: TextUnit = 12.sp,
    targetFontSize: TextUnit = style.fontSize
) {
    // Keyed on text and targetFontSize so new text restarts from the full size instead of keeping
    // a shrunken one.
    var fontSizeState by remember(text, targetFontSize) {
        mutableStateOf(targetFontSize)
    }

    // Remembers whether the text is in its final, adjusted state and ready to be displayed.
    // Its state change does NOT trigger a recomposition, only a redraw.
    var isTextReadyToShow by remember(text, targetFontSize) { mutableStateOf(false) }

    Text(
        text = text,
        modifier = modifier
            // drawWithContent allows us to control the drawing process.
            .drawWithContent {
                // Only draw the content once the text is flagged as ready.
                if (isTextReadyToShow) {
                    // Intermediate sizes are laid out but never drawn, so the shrinking steps
                    // don't flicker on screen.
                    drawContent()
                }
            },
        style = style.copy(fontSize = fontSizeState),
        maxLines = maxLines,
        onTextLayout = { textLayoutResult ->

            if (textLayoutResult.hasVisualOverflow) {
                // Text overflows, so shrink the font size.

                if (fontSizeState > minFontSize) {

                    // Each overflowing layout cuts the size by 10% and relayouts, e.g. 20sp, 18sp,
                    // 16.2sp, until it fits or reaches minFontSize.
                    fontSizeState = (fontSizeState.value * 0.9f).sp
                } else {
                    // Text is too big even at minimum size. It will be ellipsized.
                    // We still have the final size, so we're ready to show.
                    isTextReadyToShow = true
                }
            } else {
                // No overflow. The current fontSizeState is perfect.
                // Now we are certain the final size is set, so we can make it visible.
                isTextReadyToShow = true
            }
        }
    )
}

@Composable
fun VerticalScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier
) {
    val layoutInfo = state.layoutInfo
    val visibleItemsInfo = layoutInfo.visibleItemsInfo

    Canvas(modifier = modifier.fillMaxHeight()) {
        val trackHeight = size.height
        if (trackHeight <= 0) return@Canvas

        val totalItems = layoutInfo.totalItemsCount.toFloat()
        // For example, 10 visible of 40 items gives a thumb a quarter of the track.
        val visibleRatio = (visibleItemsInfo.size / totalItems).coerceAtMost(1f)

        // The 8 leaves 4px of padding above and below the thumb.
        val indicatorHeight = (trackHeight - 8) * visibleRatio

        // The first visible item's size converts the scroll offset into a fraction of an item.
        val firstItemSize = visibleItemsInfo.firstOrNull()?.size?.toFloat() ?: 1f
        // For example, index 5, offset 50px into a 100px item, 40 items: (5 + 0.5) / 40 = 0.1375.
        val scrolledRatio =
            (state.firstVisibleItemIndex + state.firstVisibleItemScrollOffset / firstItemSize) / totalItems

        val scrolledOffset = size.height * scrolledRatio

        // Background Track
        drawRoundRect(
            color = Charcoal,
            topLeft = Offset(0f, 0f),
            size = Size(size.width, size.height),
            cornerRadius = CornerRadius(10f, 10f)
        )

        val contentPadding = 4f
        val indicatorWidth = size.width * 0.5f
        val topPadding = contentPadding
        val bottomPadding = contentPadding
        // Clamping the upper bound to at least topPadding keeps coerceIn's range valid, since
        // coerceIn throws when the maximum is below the minimum.
        val maxTopPosition = (size.height - indicatorHeight - bottomPadding).coerceAtLeast(topPadding)
        val yPosition = scrolledOffset.coerceIn(topPadding, maxTopPosition)
        // Half the width, starting a quarter in, centres the thumb horizontally.
        val xPosition = (size.width * 0.25f)

        // Draw the indicator thumb
        drawRoundRect(
            color = DarkSlateGrey,
            topLeft = Offset(xPosition, yPosition),
            size = Size(indicatorWidth, indicatorHeight),
            cornerRadius = CornerRadius(10f, 10f)
        )
    }
}



/**
 * Unwraps ContextWrapper layers until an Activity appears; returns null for contexts with none,
 * such as the application context.
 */
fun Context.findActivity(): Activity? {
    var currentContext: Context = this
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }
    return null
}
