/*
 * Draws watermarks onto an Android Canvas or as Compose overlay nodes; each mark is a bitmap, an
 * upward-arrow label or a plain label on a background. Both paths place each mark at fractions of
 * the target size and clamp it inside whenever it fits. Fonts and images are scaled by one factor
 * taken from a design size. directionWatermarkMetrics sizes the arrow around measured text, and
 * directionWatermarkBackgroundPoints turns that size into a seven-point outline, so both
 * renderings share the same geometry. In both paths a bitmap wins over text, and a mark with
 * neither draws nothing.
 */
package com.garnelio.robot.pipecrawler.player

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Shadow colour, offset and blur are multiplied by the font size in pixels, so the shadow grows
 * with the text; at 40px the offset is 2.4px and the blur 4.8px.
 */
private const val WM_SHADOW_COLOR = 0xCC000000
private const val WM_SHADOW_DX = 0.06f
private const val WM_SHADOW_BLUR = 0.12f
private const val DIRECTION_WATERMARK_BACKGROUND = 0x4FFFFFFFL

/**
 * Returns the uniform scale that fits the design size inside the output without distortion; the
 * smaller of the two axis ratios wins.
 */
internal fun watermarkOutputScale(
    outputWidth: Int,
    outputHeight: Int,
    designWidth: Int,
    designHeight: Int,
): Float {
    // A missing or zero dimension gives a neutral scale instead of a division by zero or a
    // negative factor.
    if (outputWidth <= 0 || outputHeight <= 0 || designWidth <= 0 || designHeight <= 0) {
        return 1f
    }
    // For example, a 1920×1200 output with a 1920×1080 design gives min(1.0, 1.11) = 1.0.
    return minOf(outputWidth.toFloat() / designWidth.toFloat(), outputHeight.toFloat() / designHeight.toFloat())
}

/**
 * All padding and the tip height scale with the font size. With textWidth 100, textHeight 24 and
 * textSize 20, the padding is 3.6 and 2.4, the content width is 107.2, each side triangle is 21.44
 * and the tip is 11. The total is 150.08 wide and 39.8 tall, and the text starts 13.4 from the
 * top.
 */
internal fun directionWatermarkMetrics(
    textWidth: Float,
    textHeight: Float,
    textSize: Float,
): DirectionWatermarkMetrics {
    val paddingX = textSize * 0.18f
    val paddingY = textSize * 0.12f
    val contentWidth = textWidth + paddingX * 2f
    // The total width is contentWidth × 7/5, so width / 7 in directionWatermarkBackgroundPoints
    // equals this triangle width, and the arrow body spans exactly the content width.
    val triangleWidth = contentWidth / 5f
    val tipHeight = textSize * 0.55f
    return DirectionWatermarkMetrics(
        contentWidth + triangleWidth * 2f,
        textHeight + tipHeight + 2f * paddingY,
        paddingX,
        paddingY,
        triangleWidth,
        tipHeight,
        tipHeight + paddingY,
    )
}

/**
 * Returns, in order, the outline of an upward arrow: apex at the top centre, out to each wing at
 * tipHeight, and a body inset by width / 7 that runs down to the bottom edge.
 */
internal fun directionWatermarkBackgroundPoints(
    width: Float,
    height: Float,
    tipHeight: Float,
): List<DirectionWatermarkPoint> {
    // For a width of 140 the body runs from x = 20 to x = 120.
    val notchOffset = width / 7f
    return listOf(
        DirectionWatermarkPoint(width / 2f, 0f),
        DirectionWatermarkPoint(width, tipHeight),
        DirectionWatermarkPoint(width - notchOffset, tipHeight),
        DirectionWatermarkPoint(width - notchOffset, height),
        DirectionWatermarkPoint(notchOffset, height),
        DirectionWatermarkPoint(notchOffset, tipHeight),
        DirectionWatermarkPoint(0f, tipHeight),
    )
}

/** [drawWatermarksOnCanvas] 支持传入预解码的 [WatermarkUi.bitmap]；返回是否执行了绘制。 */
fun drawWatermarksOnCanvas(
    canvas: Canvas,
    marks: List<WatermarkUi>,
    w: Int,
    h: Int,
    contentScale: Float = 1f,
): Boolean {
    // Returns false when there is nothing to draw or no area to draw on, and the caller can skip
    // using the canvas.
    if (marks.isEmpty() || w <= 0 || h <= 0) return false
    // NaN, infinite, zero or negative scales fall back to 1 rather than hiding or mirroring marks.
    val scale = contentScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The horizontal text padding is 2px at 1920 wide and scales with the canvas width; at 1280 it
    // is about 1.33px.
    val basePadding = w * 2f / 1920f

    var drew = false
    for (wm in marks) {
        val x = wm.xPercent * w
        val y = wm.yPercent * h
        val bmp = wm.bitmap
        val label = wm.text
        if (bmp != null && !bmp.isRecycled) {
            val bw = (wm.bmpWidth ?: bmp.width) * scale
            val bh = (wm.bmpHeight ?: bmp.height) * scale
            // The mark is pushed back so its far edge stays on the canvas; if it is larger than
            // the canvas it is pinned at 0.
            val drawX = x.coerceIn(0f, (w - bw).coerceAtLeast(0f))
            val drawY = y.coerceIn(0f, (h - bh).coerceAtLeast(0f))
            // Both paints are shared across the loop, so a text colour set for an earlier mark
            // would otherwise leave its alpha on this bitmap.
            paint.alpha = 255
            canvas.drawBitmap(bmp, null, RectF(drawX, drawY, drawX + bw, drawY + bh), paint)
            drew = true
            continue
        }
        // The arrow branch sets the same paint state as the plain branch, but it centres the text
        // inside the metrics box instead of padding it from the left.
        if (wm.layout == WatermarkLayout.UP_DIRECTION && !label.isNullOrEmpty()) {
            val fontPx = wm.textSizePx * scale

            paint.color = wm.color
            paint.textSize = fontPx
            paint.isFakeBoldText = true
            val fm = paint.fontMetrics
            val textWidth = paint.measureText(label)
            val metrics = directionWatermarkMetrics(
                textWidth = textWidth,
                textHeight = fm.descent - fm.ascent,
                textSize = fontPx,
            )
            // The clamp uses the full arrow size, so the tip and the wings stay inside the canvas
            // whenever they fit.
            val directionX = x.coerceIn(0f, (w - metrics.width).coerceAtLeast(0f))
            val directionY = y.coerceIn(0f, (h - metrics.height).coerceAtLeast(0f))
            val path = Path()
            val points = directionWatermarkBackgroundPoints(metrics.width, metrics.height, metrics.tipHeight)
            // Points are relative to the arrow's top-left, so each one is offset by the clamped
            // position.
            path.moveTo(directionX + points.first().x, directionY + points.first().y)
            points.drop(1).forEach { point ->
                path.lineTo(directionX + point.x, directionY + point.y)
            }
            path.close()
            rectPaint.color = DIRECTION_WATERMARK_BACKGROUND.toInt()
            canvas.drawPath(path, rectPaint)

            val textX = directionX + metrics.width / 2f - textWidth / 2f
            // Ascent is negative, so subtracting it puts the baseline one ascent below the top
            // padding and the tip.
            val textY = directionY + metrics.textTop - fm.ascent
            // The shadow is enabled only around drawText, so the arrow fill, drawn with rectPaint,
            // never gets it; the numeric colour equals WM_SHADOW_COLOR as an Int.
            paint.setShadowLayer(fontPx * WM_SHADOW_BLUR, fontPx * WM_SHADOW_DX, fontPx * WM_SHADOW_DX, -0x34000000)
            canvas.drawText(label, textX, textY, paint)
            // Clearing it keeps the shadow from leaking onto the next mark drawn with the same
            // paint.
            paint.clearShadowLayer()
            drew = true
            continue
        }
        // A mark with no usable bitmap and no text is skipped and does not count toward the return
        // value.
        if (label.isNullOrEmpty()) continue

        val fontPx = wm.textSizePx * scale

        paint.color = wm.color
        paint.textSize = fontPx
        paint.isFakeBoldText = true
        paint.setShadowLayer(fontPx * WM_SHADOW_BLUR, fontPx * WM_SHADOW_DX, fontPx * WM_SHADOW_DX, -0x34000000)
        val fm = paint.fontMetrics
        val textWidth = paint.measureText(label)
        val pad = basePadding
        // The box is padded only horizontally, and its height is the font's ascent-to-descent
        // span, so the text fills it vertically.
        val rectW = textWidth + pad * 2f
        val rectH = fm.descent - fm.ascent
        val rectX = x.coerceIn(0f, (w - rectW).coerceAtLeast(0f))
        val rectY = y.coerceIn(0f, (h - rectH).coerceAtLeast(0f))
        // A fully transparent background skips the extra draw call.
        if (Color.alpha(wm.bgColor) != 0) {
            rectPaint.color = wm.bgColor
            canvas.drawRect(rectX, rectY, rectX + rectW, rectY + rectH, rectPaint)
        }

        // The text's top edge sits on the box's top edge.
        val textY = rectY - fm.ascent
        canvas.drawText(label, rectX + pad, textY, paint)
        paint.clearShadowLayer()
        drew = true
    }
    return drew
}

/**
 * 在覆盖层上显示 [marks]：图片、方向样式文字或带底色的文字，文字带半透明阴影。
 * [designWidth]/[designHeight] 为设计尺寸（不大于 0 时取 1920×1080），用于按覆盖层尺寸等比缩放字体与图片。
 */
@Composable
fun WatermarkOverlay(
    marks: List<WatermarkUi>,
    designWidth: Int,
    designHeight: Int,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val pw = constraints.maxWidth.toFloat()
        val ph = constraints.maxHeight.toFloat()
        // A non-positive design size falls back to 1920×1080, so the scale still comes from the
        // overlay size.
        val dw = if (designWidth > 0) designWidth.toFloat() else 1920f
        val dh = if (designHeight > 0) designHeight.toFloat() else 1080f
        // Nothing renders until the box has a positive size.
        if (pw <= 0f || ph <= 0f) return@BoxWithConstraints
        val scale = minOf(pw / dw, ph / dh)
        marks.forEach { wm ->
            WatermarkItem(wm, pw, ph, scale)
        }
    }
}

@Composable
private fun WatermarkItem(
    wm: WatermarkUi,
    pw: Float,
    ph: Float,
    scale: Float,
) {
    // The mark's measured size starts at zero, so the first placement clamps against the parent
    // size only; once onSizeChanged reports the real size, the offset block clamps again.
    var intrinsic by remember { mutableStateOf(IntSize.Zero) }
    val left = wm.xPercent * pw
    val top = wm.yPercent * ph
    WatermarkContent(
        mark = wm,
        scale = scale,
        modifier = Modifier
            .onSizeChanged { intrinsic = it }
            .offset {
                // 保持水印完整位于父布局内
                val maxX = (pw - intrinsic.width).coerceAtLeast(0f)
                val maxY = (ph - intrinsic.height).coerceAtLeast(0f)
                // The offset is applied during placement, so reading intrinsic here moves the mark
                // without recomposing it; the result truncates to whole pixels.
                IntOffset(left.coerceIn(0f, maxX).toInt(), top.coerceIn(0f, maxY).toInt())
            },
    )
}

@Composable
fun WatermarkContent(
    mark: WatermarkUi,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val fontSizePx = mark.textSizePx * scale
    // The bitmap branch matches the canvas rule that an unrecycled bitmap wins over text.
    if (mark.bitmap != null && !mark.bitmap.isRecycled) {
        val bmpWidth = mark.bmpWidth
        val bmpHeight = mark.bmpHeight
        // Scaled size is set only when both overrides exist; otherwise the image takes its own
        // natural size and scale is not applied.
        val imageModifier = if (bmpWidth != null && bmpHeight != null) {
            modifier.size(
                with(density) { (bmpWidth * scale).toDp() },
                with(density) { (bmpHeight * scale).toDp() },
            )
        } else {
            modifier
        }
        Image(
            bitmap = mark.bitmap.asImageBitmap(),
            contentDescription = mark.tag,
            modifier = imageModifier,
        )
        return
    }
    if (mark.layout == WatermarkLayout.UP_DIRECTION && !mark.text.isNullOrEmpty()) {
        // Only tipHeight is needed here, and it depends on the font size alone, so zero text
        // dimensions are enough.
        val metrics = directionWatermarkMetrics(0f, 0f, fontSizePx)
        val shadow = Shadow(
            color = ComposeColor(WM_SHADOW_COLOR),
            offset = Offset(fontSizePx * WM_SHADOW_DX, fontSizePx * WM_SHADOW_DX),
            blurRadius = fontSizePx * WM_SHADOW_BLUR,
        )
        Text(
            text = mark.text,
            modifier = modifier
                .drawBehind {
                    // drawBehind comes before the layout modifier, so size here is the arrow box
                    // chosen by that layout, not the bare text size.
                    val points = directionWatermarkBackgroundPoints(size.width, size.height, metrics.tipHeight)
                    val path = androidx.compose.ui.graphics.Path()
                    path.moveTo(points.first().x, points.first().y)
                    points.drop(1).forEach { point ->
                        path.lineTo(point.x, point.y)
                    }
                    path.close()
                    drawPath(path, ComposeColor(DIRECTION_WATERMARK_BACKGROUND))
                }
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(
                        constraints.copy(minWidth = 0, minHeight = 0),
                    )
                    // The text is measured with zero minimums so it keeps its natural size, and
                    // the box is then grown around it with the shared metrics.
                    val bodyMetrics = directionWatermarkMetrics(
                        textWidth = placeable.width.toFloat(),
                        textHeight = placeable.height.toFloat(),
                        textSize = fontSizePx,
                    )
                    // The arrow box is clamped to the incoming constraints, so a tight parent can
                    // cut the padding or the tip.
                    val layoutWidth = constraints.constrainWidth(bodyMetrics.width.roundToInt())
                    val layoutHeight = constraints.constrainHeight(bodyMetrics.height.roundToInt())
                    layout(layoutWidth, layoutHeight) {
                        // The text is centred horizontally and placed below the tip and top
                        // padding, as on the canvas.
                        placeable.placeRelative(
                            x = (layoutWidth - placeable.width) / 2,
                            y = bodyMetrics.textTop.roundToInt(),
                        )
                    }
                },
            color = ComposeColor(mark.color),
            fontSize = with(density) { fontSizePx.toSp() },
            fontWeight = FontWeight.W500,
            style = TextStyle(shadow = shadow),
        )
        return
    }
    if (!mark.text.isNullOrEmpty()) {
        val shadow = Shadow(
            color = ComposeColor(WM_SHADOW_COLOR),
            offset = Offset(fontSizePx * WM_SHADOW_DX, fontSizePx * WM_SHADOW_DX),
            blurRadius = fontSizePx * WM_SHADOW_BLUR,
        )
        // 仅左右留空
        val textHPad = 2.dp
        // The background comes before the padding, so it also fills the 2dp side gaps; the
        // background is applied even when bgColor is transparent.
        Text(
            text = mark.text,
            modifier = modifier
                .background(ComposeColor(mark.bgColor))
                .padding(horizontal = textHPad),
            color = ComposeColor(mark.color),
            fontSize = with(density) { fontSizePx.toSp() },
            fontWeight = FontWeight.W500,
            style = TextStyle(shadow = shadow),
        )
    }
}
