/*
 * Shows a full-screen dialog where the user fits a rotatable ellipse over a captured frame,
 * measures ovality and can save an annotated JPEG. On launch it takes a fresh capture token from
 * the activity-scoped MainViewModel and starts capture through EllipseMeasureViewModel. The frame
 * comes back through mainModel.viewState.waterBmp and is accepted only when waterBmpToken matches
 * that token. Sliders and drags change EllipseMeasureState, which keeps the ellipse in image
 * pixels. The Compose canvas and saveToFile both draw that state through the same letterbox rect
 * and image-to-view mapping, so the overlay on screen and in the saved file line up.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.components.safeForDraw
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import java.io.FileOutputStream
import org.koin.androidx.compose.koinViewModel

/**
 * Gets MainViewModel from the activity's ViewModelStore rather than the dialog's, so it shares the
 * instance (and viewState) used by the main screen; onDismiss closes the dialog from the close
 * icon or after a successful save.
 */
@Composable
fun EllipseMeasureDialog(
    model: EllipseMeasureViewModel = koinViewModel(),
    mainModel: MainViewModel = koinViewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity),
    onDismiss: () -> Unit
) {
    val viewState = mainModel.viewState
    // Both survive recomposition; the token ties this dialog to the one capture it started.
    var waitingForBitmap by remember { mutableStateOf(false) }
    var captureToken by remember { mutableIntStateOf(0) }

    // Runs once per dialog entry. waitingForBitmap is set before the token is taken, so a bitmap
    // that arrives after capture starts is checked against this token rather than ignored.
    LaunchedEffect(Unit) {
        mainModel.showWaterLevel(null)
        waitingForBitmap = true
        captureToken = mainModel.nextMeasureCaptureToken()
        model.startCapture(captureToken)
    }

    // Restarts whenever waterBmp changes. It drops frames when no capture is pending or when
    // waterBmpToken belongs to another capture, so a stale frame cannot replace the one requested
    // here. A null bitmap leaves it waiting.
    LaunchedEffect(viewState.waterBmp) {
        if (!waitingForBitmap || viewState.waterBmpToken != captureToken) return@LaunchedEffect
        viewState.waterBmp?.let {
            model.state.setBitmap(it)
            waitingForBitmap = false
            mainModel.showWaterLevel(null)
        }
    }

    // The handle built from both models is what DisposableEffect runs when the dialog leaves
    // composition.
    DisposableEffect(Unit) { EllipseMeasureDisposable(model, mainModel) }

    MeasureDialogFrame {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the prompt whatever height the image box leaves above it, and the
            // text is centred in that space.
            Text(
                text = ellipsePrompt(model.state),
                modifier = Modifier
                    .weight(1f)
                    .wrapContentSize(Alignment.Center),
                color = measureDialogTitleColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800
            )
            // The box's height follows the image aspect ratio; a 1920x1080 frame gives a
            // full-width 16:9 box, so ellipseImageRect fills it with no margin.
            EllipseMeasure(
                state = model.state,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(model.state.imgW.toFloat() / model.state.imgH.toFloat())
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 28.dp)
                .width(260.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Shows the scale as a truncated percentage, e.g. xScale 0.857 reads "85%".
            MeasureDialogSlider(
                title = stringResource(R.string.ellipse_axis_x),
                value = model.xProgress,
                valueText = "${(model.state.xScale * 100).toInt()}%",
                onValueChange = model::updateXProgress
            )
            MeasureDialogSlider(
                title = stringResource(R.string.ellipse_axis_y),
                value = model.yProgress,
                valueText = "${(model.state.yScale * 100).toInt()}%",
                onValueChange = model::updateYProgress
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 28.dp)
                .width(260.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Rotation is shown as whole degrees, truncated toward zero, e.g. 37.9 reads "37°".
            MeasureDialogSlider(
                title = stringResource(R.string.ellipse_rotation),
                value = model.rotationProgress,
                valueText = "${model.state.rotationDegrees.toInt()}°",
                onValueChange = model::updateRotationProgress
            )
        }

        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "close",
            modifier = Modifier
                .padding(20.dp)
                .size(60.dp)
                .align(Alignment.TopEnd)
                .clickable(onClick = onDismiss),
            tint = Color.White,
        )

        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            MeasureDialogActionButton(
                modifier = Modifier
                    .widthIn(min = 160.dp)
                    .height(45.dp),
                text = stringResource(R.string.rest),
                onClick = { model.reset() }
            )
            // The result is computed in the view model; once state.hasResult is true, the prompt,
            // the canvas label and the save button below all appear.
            MeasureDialogActionButton(
                modifier = Modifier
                    .widthIn(min = 220.dp)
                    .height(45.dp),
                text = stringResource(R.string.measure_ovality),
                onClick = { model.measure() }
            )
            // Save is offered only after a measurement, so the exported label always has a result
            // to show.
            if (model.state.hasResult) {
                // The export is rendered at imgW x imgH. With the view equal to the image size,
                // ellipseImageRect returns the full canvas, so image pixels map one to one. The
                // dialog closes only when the file was written; on failure it stays open with a
                // toast.
                MeasureDialogActionButton(
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .height(45.dp),
                    text = stringResource(R.string.save),
                    onClick = {
                        val outputFile = false.createPath()
                        val saved = model.state.saveToFile(
                            filePath = outputFile.absolutePath,
                            viewWidth = model.state.imgW,
                            viewHeight = model.state.imgH
                        )
                        if (saved) {
                            // The success message is formatted with the output File itself, and
                            // the same absolute path is then passed to savePhotoMedia.
                            val message =
                                GarnelioApp.instance.getString(
                                    R.string.take_picture_success,
                                    outputFile
                                )
                            message.toast()
                            mainModel.savePhotoMedia(outputFile.absolutePath)
                            onDismiss()
                        } else {
                            R.string.photo_failed.toast()
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun ellipsePrompt(state: EllipseMeasureState): String {
    return if (state.hasResult) {
        "${stringResource(R.string.measure_ovality)}: ${state.resultText}"
    } else {
        stringResource(R.string.measure_ovality_remind)
    }
}

/**
 * Draws the frame letterboxed in the box, with the ellipse, its two axes and a centre dot on top,
 * and lets a drag that starts inside the ellipse move its centre. Layout size is only known while
 * drawing, so the Canvas writes it into state. That triggers a recomposition that recomputes
 * imageRect; on the very first frame the rect is 0x0.
 */
@Composable
private fun EllipseMeasure(
    state: EllipseMeasureState,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val centerRadiusPx = with(density) { 6.dp.toPx() }
    val ellipseStrokePx = with(density) { 4.dp.toPx() }
    val axisStrokePx = with(density) { 3.dp.toPx() }
    var viewWidthPx by remember { mutableStateOf(0f) }
    var viewHeightPx by remember { mutableStateOf(0f) }
    // Keyed on view and image sizes so the rect is recomputed only when either changes.
    val imageRect = remember(viewWidthPx, viewHeightPx, state.imgW, state.imgH) {
        ellipseImageRect(viewWidthPx, viewHeightPx, state.imgW, state.imgH)
    }
    var draggingCenter by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .pointerInput(state, imageRect) {
                // Whether a drag moves the ellipse is decided once, at its first point, in image
                // coordinates. Drags that start outside the ellipse do nothing and are not
                // consumed.
                detectDragGestures(
                    onDragStart = { offset ->
                        val source = viewToImagePoint(offset, imageRect, state.imgW, state.imgH)
                        draggingCenter = state.isInsideEllipse(source)
                    },
                    onDragEnd = {
                        draggingCenter = false
                    },
                    onDragCancel = {
                        draggingCenter = false
                    },
                    onDrag = { change, dragAmount ->
                        if (draggingCenter) {
                            // Converts the view-pixel drag into image pixels: a 1920-wide image
                            // drawn 960 px wide gives scale 2, so a 10 px drag moves the centre 20
                            // image pixels. A zero-size rect falls back to 1.
                            val scaleX = if (imageRect.width > 0f) state.imgW / imageRect.width else 1f
                            val scaleY = if (imageRect.height > 0f) state.imgH / imageRect.height else 1f
                            state.translateCenter(dragAmount.x * scaleX, dragAmount.y * scaleY)
                            change.consume()
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // Writing these state values from the draw phase is how the layout size reaches
            // imageRect above.
            viewWidthPx = size.width
            viewHeightPx = size.height

            // With no drawable bitmap, the overlay is still drawn on an empty canvas. A draw error
            // is logged instead of failing the frame.
            val safeBitmap = state.bmp.safeForDraw()
            if (safeBitmap != null) {
                runCatching {
                    drawContext.canvas.nativeCanvas.drawBitmap(
                        /* bitmap = */ safeBitmap,
                        /* src = */
                        android.graphics.Rect(
                            0,
                            0,
                            safeBitmap.width,
                            safeBitmap.height
                        ),
                        /* dst = */
                        android.graphics.RectF(
                            /* left = */
                            imageRect.left,
                            /* top = */
                            imageRect.top,
                            /* right = */
                            imageRect.right,
                            /* bottom = */
                            imageRect.bottom,
                        ),
                        /* paint = */ null
                    )
                }.onFailure { it.printStackTrace() }
            }

            // One scale for both axes: the image rect keeps the image aspect ratio
            val imageScale = if (state.imgW > 0) imageRect.width / state.imgW.toFloat() else 1f
            // One scale works for both radii because imageRect keeps the image aspect ratio, e.g.
            // a 1920-wide image in a 960 px rect turns a 300 px radius into 150 px.
            val center = imageToViewPoint(state.center, imageRect, state.imgW, state.imgH)
            val radiusViewX = state.xAxisRadius * imageScale
            val radiusViewY = state.yAxisRadius * imageScale

            // Rotates about the ellipse centre so the oval and both axes turn together; the centre
            // dot is drawn afterwards, outside the transform.
            withTransform({
                rotate(degrees = state.rotationDegrees, pivot = center)
            }) {
                drawOval(
                    color = measurePointColor,
                    topLeft = Offset(center.x - radiusViewX, center.y - radiusViewY),
                    size = Size(radiusViewX * 2f, radiusViewY * 2f),
                    style = Stroke(width = ellipseStrokePx)
                )
                drawLine(
                    color = measurePointColor,
                    start = Offset(center.x - radiusViewX, center.y),
                    end = Offset(center.x + radiusViewX, center.y),
                    strokeWidth = axisStrokePx
                )
                drawLine(
                    color = measurePointColor,
                    start = Offset(center.x, center.y - radiusViewY),
                    end = Offset(center.x, center.y + radiusViewY),
                    strokeWidth = axisStrokePx
                )
            }
            drawCircle(
                color = measurePointColor,
                radius = centerRadiusPx,
                center = center
            )
            // A white ring marks that the centre is being dragged.
            if (draggingCenter) {
                drawCircle(
                    color = Color.White,
                    radius = centerRadiusPx * 2.4f,
                    center = center,
                    style = Stroke(width = 2.dp.toPx())
                )
            }

            if (state.hasResult) {
                drawEllipseResultLabel(
                    textMeasurer = textMeasurer,
                    text = state.resultText,
                    imageRect = imageRect
                )
            }
        }

    }
}

/**
 * Draws the result in a rounded panel inset 24dp, 20dp from the image's top-left corner. The panel
 * is the text plus pad on each side in width and plus pad in height. The text is offset by pad
 * horizontally and pad/2 vertically, so it sits centred in the panel.
 */
private fun DrawScope.drawEllipseResultLabel(
    textMeasurer: TextMeasurer,
    text: String,
    imageRect: Rect
) {
    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.ExtraBold
    )
    val textLayout = textMeasurer.measure(text, textStyle)
    val pad = 16.dp.toPx()
    val x = imageRect.left + 24.dp.toPx()
    val y = imageRect.top + 20.dp.toPx()
    drawRoundRect(
        color = measureDialogPanelColor,
        topLeft = Offset(x, y),
        size = Size(
            width = textLayout.size.width + pad * 2f,
            height = textLayout.size.height + pad
        ),
        cornerRadius = CornerRadius(8.dp.toPx())
    )
    drawText(
        textMeasurer = textMeasurer,
        text = text,
        topLeft = Offset(imageRect.left + 24.dp.toPx() + pad, imageRect.top + 20.dp.toPx() + pad / 2f),
        style = textStyle
    )
}

/**
 * Renders the same overlay as the on-screen canvas into an offscreen ARGB bitmap of viewWidth x
 * viewHeight and writes it as a quality-100 JPEG. Returns false when there is no drawable bitmap,
 * the size is not positive, the frame draw throws, or compressing or writing fails. Once created,
 * the output bitmap is recycled on every path.
 */
fun EllipseMeasureState.saveToFile(
    filePath: String,
    viewWidth: Int,
    viewHeight: Int
): Boolean {
    val safeBitmap = bmp.safeForDraw() ?: return false
    if (viewWidth <= 0 || viewHeight <= 0) return false

    val imageRect = ellipseImageRect(viewWidth.toFloat(), viewHeight.toFloat(), imgW, imgH)
    val output = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(output)
    val src = android.graphics.Rect(0, 0, imgW, imgH)
    val dst = android.graphics.RectF(
        imageRect.left,
        imageRect.top,
        imageRect.right,
        imageRect.bottom
    )
    try {
        canvas.drawBitmap(safeBitmap, src, dst, null)
    } catch (e: Exception) {
        e.printStackTrace()
        output.recycle()
        return false
    }

    // One scale for both axes: the image rect keeps the image aspect ratio
    val imageScale = if (imgW > 0) imageRect.width / imgW.toFloat() else 1f
    val center = imageToViewPoint(this.center, imageRect, imgW, imgH)
    val radiusViewX = xAxisRadius * imageScale
    val radiusViewY = yAxisRadius * imageScale

    // Stroke widths and the dot radius are plain pixels, not dp, because this canvas is sized in
    // image pixels rather than screen density.
    val ellipsePaint = Paint().apply {
        color = measurePointColor.toArgb()
        strokeWidth = 7f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    val axisPaint = Paint().apply {
        color = measurePointColor.toArgb()
        strokeWidth = 5f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    // save/rotate/restore confines the rotation to the oval and axes, as withTransform does on
    // screen.
    canvas.save()
    canvas.rotate(rotationDegrees, center.x, center.y)
    canvas.drawOval(
        center.x - radiusViewX,
        center.y - radiusViewY,
        center.x + radiusViewX,
        center.y + radiusViewY,
        ellipsePaint
    )
    canvas.drawLine(
        center.x - radiusViewX,
        center.y,
        center.x + radiusViewX,
        center.y,
        axisPaint
    )
    canvas.drawLine(
        center.x,
        center.y - radiusViewY,
        center.x,
        center.y + radiusViewY,
        axisPaint
    )
    canvas.restore()

    val centerPaint = Paint().apply {
        color = measurePointColor.toArgb()
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    canvas.drawCircle(center.x, center.y, 11f, centerPaint)

    if (hasResult) {
        val textPaint = Paint().apply {
            color = android.graphics.Color.WHITE
            textSize = 42f
            isFakeBoldText = true
            isAntiAlias = true
        }
        // The height is descent minus ascent (ascent is negative). The baseline is top + pad/2 -
        // ascent, which puts the glyph tops pad/2 below the panel; with ascent -40 and pad 20, the
        // baseline is top + 50.
        val textWidth = textPaint.measureText(resultText)
        val metrics = textPaint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        val pad = 20f
        val left = imageRect.left + 32f
        val top = imageRect.top + 28f
        val panelPaint = Paint().apply {
            color = measureDialogPanelColor.toArgb()
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawRoundRect(
            left,
            top,
            left + textWidth + pad * 2f,
            top + textHeight + pad,
            12f,
            12f,
            panelPaint
        )
        canvas.drawText(resultText, left + pad, top + pad / 2f - metrics.ascent, textPaint)
    }

    // The result is what compress reports. use closes the stream even when writing throws, and
    // finally recycles the bitmap whether or not saving succeeded.
    return try {
        FileOutputStream(filePath).use { fos ->
            output.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        output.recycle()
    }
}

/**
 * Fits the image inside the view at its own aspect ratio and centres it. With a 1000x500 view
 * (ratio 2.0) and a 4:3 image (ratio 1.333), the height is 500, the width 666.7, left 166.7 and
 * top 0. When any size is not positive, it returns the whole view.
 */
private fun ellipseImageRect(
    viewWidth: Float,
    viewHeight: Float,
    imgW: Int,
    imgH: Int
): Rect {
    if (imgW <= 0 || imgH <= 0 || viewWidth <= 0f || viewHeight <= 0f) {
        return Rect(0f, 0f, viewWidth, viewHeight)
    }
    val imageRatio = imgW.toFloat() / imgH.toFloat()
    val viewRatio = viewWidth / viewHeight
    val width: Float
    val height: Float
    if (viewRatio >= imageRatio) {
        height = viewHeight
        width = height * imageRatio
    } else {
        width = viewWidth
        height = width / imageRatio
    }
    val left = (viewWidth - width) / 2f
    val top = (viewHeight - height) / 2f
    return Rect(left, top, left + width, top + height)
}

/**
 * Inverse of imageToViewPoint. The result is clamped to the image bounds, so a touch in the
 * letterbox margin maps to the nearest image edge. A degenerate rect or image size maps everything
 * to the origin.
 */
private fun viewToImagePoint(point: Offset, imageRect: Rect, imgW: Int, imgH: Int): Offset {
    if (imageRect.width <= 0f || imageRect.height <= 0f || imgW <= 0 || imgH <= 0) {
        return Offset.Zero
    }
    val x = ((point.x - imageRect.left) / imageRect.width * imgW).coerceIn(0f, imgW.toFloat())
    val y = ((point.y - imageRect.top) / imageRect.height * imgH).coerceIn(0f, imgH.toFloat())
    return Offset(x, y)
}

/**
 * Maps image pixels to view pixels by proportion along each axis without clamping, so a centre
 * outside the image is drawn outside the rect. With a non-positive image size it returns the
 * origin.
 */
private fun imageToViewPoint(point: Offset, imageRect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgW <= 0 || imgH <= 0) {
        return Offset.Zero
    }
    val x = imageRect.left + point.x / imgW.toFloat() * imageRect.width
    val y = imageRect.top + point.y / imgH.toFloat() * imageRect.height
    return Offset(x, y)
}
