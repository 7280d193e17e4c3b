/*
 * Shows a full-screen dialog for measuring the lost cross-section area of a pipe on a still frame
 * taken from the main camera view. On opening, it resets the measurement model, gets a capture
 * token from the main view model and starts a capture. The frame that then appears in the main
 * state with that same token is handed to the measurement state, which LossAreaMeasure draws and
 * edits. Side panels send the diameter and slider values to the model. Bottom buttons undo, clear
 * or compute, and once a result exists the state can be saved to a file, registered as media and
 * the dialog closed.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.components.LossAreaMeasure
import com.garnelio.robot.cctv.ui.components.LossAreaMeasureState
import com.garnelio.robot.cctv.ui.components.saveToFile
import com.garnelio.robot.cctv.ui.screens.main.MainState
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.R
import org.koin.compose.viewmodel.koinActivityViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The measurement model defaults to a dialog-scoped instance, while mainModel is the
 * activity-scoped one, so the captured frame and water-level display come from the same main state
 * the rest of the screen reads.
 */
@Composable
fun LossAreaMeasureDialog(
    model: LossAreaMeasureViewModel = koinViewModel(),
    mainModel: MainViewModel = koinActivityViewModel(),
    onDismiss: () -> Unit
) {
    val viewState: MainState = mainModel.viewState
    // These two remembered values survive recomposition and together decide whether a new waterBmp
    // in the main state belongs to this dialog's capture.
    var waitingForBitmap by remember { mutableStateOf(false) }
    var captureToken by remember { mutableStateOf(0) }

    // Runs once when the dialog enters composition. The token is stored before startCapture is
    // called, so a frame arriving for this capture is always compared against the right value.
    LaunchedEffect(Unit) {
        model.initMeasure()
        mainModel.showWaterLevel(null)
        waitingForBitmap = true
        captureToken = mainModel.nextMeasureCaptureToken()
        model.startCapture(captureToken)
    }

    // Take the bitmap only when it belongs to the capture started above
    LaunchedEffect(viewState.waterBmp) {
        // Example: if captureToken is 3 and the main state still holds an older frame tagged 2,
        // nothing happens; only a bitmap tagged 3 is taken. Clearing waitingForBitmap afterwards
        // makes later frames with the same token ignored.
        if (waitingForBitmap && viewState.waterBmpToken == captureToken) {
            viewState.waterBmp?.let {
                model.state.setBitmap(it)
                waitingForBitmap = false
                // The water-level display is cleared here as well as at start and on dispose.
                mainModel.showWaterLevel(null)
            }
        }
    }

    // When the dialog leaves composition, the bitmap held by the measurement state is released and
    // the water-level display cleared, however the dialog was closed.
    DisposableEffect(Unit) {
        onDispose {
            model.state.clearBitmap()
            mainModel.showWaterLevel(null)
        }
    }

    // The children below use align, so the frame's content scope supports alignment. The first
    // Column fills it, and the panels, close icon and buttons are layered over it.
    MeasureDialogFrame {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the prompt all the height the image leaves over, and centres the
            // text within it.
            Text(
                text = lossAreaPrompt(model.state),
                modifier = Modifier.weight(1f).wrapContentSize(Alignment.Center),
                color = measureDialogTitleColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800
            )
            // Height follows the captured image's proportions, e.g. 1920 by 1080 gives a ratio of
            // about 1.78, so the image spans the full width at width/1.78 high.
            LossAreaMeasure(
                state = model.state,
                modifier = Modifier.fillMaxWidth().aspectRatio(model.state.imgW.toFloat() / model.state.imgH.toFloat())
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 28.dp)
                .width(280.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The field shows the raw text held by the model, and every edit goes through
            // updateDiameter, so the model decides how the text is parsed.
            OutlinedTextField(
                value = model.diameterText,
                onValueChange = model::updateDiameter,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(measureDialogPanelColor),
                label = { Text(stringResource(R.string.pipe_diameter_mm)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedLabelColor = measureDialogSubtleTextColor,
                    unfocusedLabelColor = measureDialogSubtleTextColor,
                    focusedBorderColor = measureDialogValueColor,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.48f),
                    cursorColor = Color.White
                )
            )
            // No valueText is passed here, so the slider's own default value display is used.
            MeasureDialogSlider(
                title = stringResource(R.string.change_auxiliary_point),
                value = model.radiusProgress,
                onValueChange = model::updateRadiusProgress
            )
            // Progress is shown as a signed percentage around 5. For example, 5 shows 0%, 10 shows
            // 10%, 0 shows -10% and 7.5 shows 5%. toInt truncates toward zero, so 5.4 gives 0.8
            // and shows 0%.
            MeasureDialogSlider(
                title = stringResource(R.string.ring_horizontal_adjust),
                value = model.ringOffsetProgress,
                valueText = "${((model.ringOffsetProgress - 5f) * 2f).toInt()}%",
                onValueChange = model::updateRingOffsetProgress
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 28.dp)
                .width(260.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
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

        // Closing only calls onDismiss. The cleanup runs in the DisposableEffect once the caller
        // removes the dialog.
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
            // Undo and reset act directly on the measurement state's points, without going through
            // the model.
            MeasureDialogActionButton(
                text = stringResource(R.string.back),
                onClick = { model.state.undoPoint() },
                modifier = Modifier.widthIn(min = 160.dp).height(45.dp)
            )
            MeasureDialogActionButton(
                text = stringResource(R.string.rest),
                onClick = { model.state.clearPoints() },
                modifier = Modifier.widthIn(min = 160.dp).height(45.dp)
            )
            // measure() on the model computes the result; hasResult and resultText on the state
            // then drive the Save button and the prompt.
            MeasureDialogActionButton(
                text = stringResource(R.string.calculated_loss_area),
                onClick = { model.measure() },
                modifier = Modifier.widthIn(min = 220.dp).height(45.dp)
            )
            // Save is offered only after a result exists.
            if (model.state.hasResult) {
                // createPath gives the target file, and saveToFile reports success as a Boolean.
                // On success a toast shows the file, it is registered through savePhotoMedia and
                // the dialog closes. On failure only an error toast appears and the dialog stays
                // open for another try.
                MeasureDialogActionButton(
                    text = stringResource(R.string.save),
                    onClick = {
                        val file = false.createPath()
                        if (model.state.saveToFile(
                                file.absolutePath,
                                model.state.imgW,
                                model.state.imgH
                            )
                        ) {
                            GarnelioApp.instance.getString(
                                R.string.take_picture_success,
                                file
                            ).toast()
                            mainModel.savePhotoMedia(file.absolutePath)
                            onDismiss()
                        } else {
                            R.string.photo_failed.toast()
                        }
                    },
                    modifier = Modifier.widthIn(min = 160.dp).height(45.dp)
                )
            }
        }
    }
}

/**
 * Builds the heading text: the cross-section label with the state's resultText once a result
 * exists, otherwise the instruction to measure.
 */
@Composable
private fun lossAreaPrompt(state: LossAreaMeasureState): String {
    return if (state.hasResult) {
        "${stringResource(R.string.cross_section)}: ${state.resultText}"
    } else {
        stringResource(R.string.measure_loss_area_remind)
    }
}
