/*
 * Runs a deformation measurement dialog over the main screen. On entry it resets the measurement,
 * gets a fresh capture token from the main model and starts a capture. When the main state
 * delivers a bitmap carrying that same token, the bitmap goes to the measurement state. Side
 * sliders feed progress values into the dialog's view model. Bottom buttons reset auxiliary
 * points, toggle fine tune, run the measurement and, once a result exists, save the image. Leaving
 * composition clears the bitmap and the water level display.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.components.DeformationMeasure
import com.garnelio.robot.cctv.ui.components.DeformationMeasureState
import com.garnelio.robot.cctv.ui.components.saveToFile
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import org.koin.compose.viewmodel.koinActivityViewModel
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun DeformationMeasureDialog(
    model: DeformationMeasureViewModel = koinViewModel(),
    mainModel: MainViewModel = koinActivityViewModel(),
    onDismiss: () -> Unit,
) {
    // This is read again on each recomposition, so the effect keyed on waterBmp relaunches
    // whenever the main state publishes a different bitmap.
    val mainState = mainModel.viewState
    // This flag is true only between starting a capture and receiving its bitmap, so any later
    // bitmaps are ignored.
    var waitingForBitmap by remember { mutableStateOf(false) }
    // This token pairs a capture request with its bitmap. Starting at 0 means it matches nothing
    // until the first effect sets a real token.
    var captureToken by remember { mutableIntStateOf(0) }

    // Keyed on Unit, this runs once per dialog appearance. The measurement is reset before the
    // capture starts. The flag and token are set before startCapture, so a bitmap arriving
    // afterwards passes the check.
    LaunchedEffect(Unit) {
        model.initMeasure()
        mainModel.showWaterLevel(null)
        waitingForBitmap = true
        captureToken = mainModel.nextMeasureCaptureToken()
        model.startCapture(captureToken)
    }

    // This reruns only when the bitmap reference changes. A token change that comes with the same
    // bitmap object does not trigger it.
    LaunchedEffect(mainState.waterBmp) {
        // Bitmaps from other captures are skipped. For example, with captureToken 3, a bitmap
        // tagged 2 is ignored and the dialog keeps waiting.
        if (!waitingForBitmap || mainState.waterBmpToken != captureToken) return@LaunchedEffect
        // A null bitmap leaves waitingForBitmap true, so a later non-null bitmap with the matching
        // token is still accepted.
        val bitmap = mainState.waterBmp ?: return@LaunchedEffect
        model.state.setBitmap(bitmap)
        // This is cleared so a later bitmap change cannot overwrite the image being measured.
        waitingForBitmap = false
        mainModel.showWaterLevel(null)
    }

    // The cleanup runs whenever the dialog leaves composition, whether through the close icon, a
    // successful save or the caller removing it.
    DisposableEffect(Unit) {
        onDispose {
            model.state.clearBitmap()
            mainModel.showWaterLevel(null)
        }
    }

    MeasureDialogFrame {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = deformationPrompt(state = model.state),
                modifier = Modifier
                    .weight(1f)
                    .wrapContentSize(Alignment.Center),
                color = measureDialogTitleColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800
            )
            // The height follows the image's proportions. imgH is converted to Float so the
            // division is fractional, e.g. 1920 / 1080f gives about 1.78.
            DeformationMeasure(
                model.state,
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(model.state.imgW / model.state.imgH.toFloat()),
            )
        }

        // This column is pinned to the left edge at a fixed 260dp width, floating over the image
        // area.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 28.dp)
                .width(260.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            MeasureDialogSlider(
                title = stringResource(R.string.change_auxiliary_point),
                value = model.radiusProgress,
                onValueChange = model::updateRadiusProgress
            )
            // The text maps progress around a midpoint of 5. Progress 5 shows 0%, 10 shows 10% and
            // 0 shows -10%. toInt truncates toward zero, so 7.3 becomes 4.6 and shows 4%.
            val ringOffsetDisplay = "${((model.ringOffsetProgress - 5f) * 2f).toInt()}%"
            MeasureDialogSlider(
                title = stringResource(R.string.ring_horizontal_adjust),
                value = model.ringOffsetProgress,
                valueText = ringOffsetDisplay,
                onValueChange = model::updateRingOffsetProgress
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 28.dp)
                .width(260.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            MeasureDialogSlider(
                title = stringResource(R.string.front_ring_angle),
                value = model.frontProgress,
                onValueChange = model::updateFrontProgress
            )
            MeasureDialogSlider(
                title = stringResource(R.string.back_ring_angle),
                value = model.afterProgress,
                onValueChange = model::updateAfterProgress
            )
        }

        // Tapping the icon only calls onDismiss. All cleanup is left to the DisposableEffect
        // above.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "close",
            modifier = Modifier
                .padding(20.dp)
                .size(60.dp)
                .align(Alignment.TopEnd)
                .clickable(onClick = onDismiss),
            tint = Color.White
        )

        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This returns the auxiliary points to their initial placement without touching the
            // slider values held in the view model.
            MeasureDialogActionButton(
                text = stringResource(R.string.rest),
                modifier = Modifier
                    .widthIn(min = 160.dp)
                    .height(45.dp),
                onClick = { model.state.resetAuxiliaryPoints() }
            )

            // The label follows fineTuneEnabled, so it switches between entering and exiting fine
            // tune after each toggle.
            MeasureDialogActionButton(
                text = if (model.state.fineTuneEnabled) {
                    stringResource(R.string.exit_fine_tune)
                } else {
                    stringResource(R.string.fine_tune)
                },
                modifier = Modifier
                    .widthIn(min = 160.dp)
                    .height(45.dp),
                onClick = { model.state.toggleFineTune() }
            )

            MeasureDialogActionButton(
                text = stringResource(R.string.measure_deformation_rate),
                modifier = Modifier
                    .widthIn(min = 220.dp)
                    .height(45.dp),
                onClick = { model.measure() }
            )
            // Save appears only after measure() has produced a result, so an unmeasured image
            // cannot be saved.
            if (model.state.hasResult) {
                MeasureDialogActionButton(
                    text = stringResource(R.string.save),
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .height(45.dp),
                    onClick = {
                        val file = false.createPath()
                        if (model.state.saveToFile(
                                file.absolutePath,
                                model.state.imgW,
                                model.state.imgH
                            )
                        ) {
                            // The success message is formatted with the file. The path is then
                            // registered through the main model, and the dialog is closed.
                            GarnelioApp.instance.getString(R.string.take_picture_success, file).toast()
                            mainModel.savePhotoMedia(file.absolutePath)
                            onDismiss()
                        } else {
                            // On failure the dialog stays open, so the user can retry saving or
                            // keep adjusting.
                            R.string.photo_failed.toast()
                        }
                    }
                )
            }
        }
    }
}

/**
 * This is composable because stringResource needs composition. It shows the measured result text
 * once one exists, and a reminder prompt before that.
 */
@Composable
private fun deformationPrompt(state: DeformationMeasureState): String {
    return if (state.hasResult) {
        "${stringResource(R.string.measure_deformation_rate)}: ${state.resultText}"
    } else {
        stringResource(R.string.measure_deformation_rate_remind)
    }
}
