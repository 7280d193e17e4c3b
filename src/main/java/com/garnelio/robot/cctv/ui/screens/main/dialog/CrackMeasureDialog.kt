/*
 * Runs a crack measurement dialog. It asks MainViewModel for a camera frame, passes that frame
 * into the CrackMeasureViewModel state, then lets the user go from laser capture to crack
 * measurement to saving. Each capture request carries a token from nextMeasureCaptureToken. A
 * waterBmp is accepted only when its waterBmpToken matches that token, so frames from other
 * requests are ignored. The water level overlay is cleared when the dialog opens, after a frame is
 * taken, on reset and on dispose. Saving writes the state to a new path, registers it as media and
 * closes the dialog.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.components.CrackMeasure
import com.garnelio.robot.cctv.ui.components.CrackMeasureState
import com.garnelio.robot.cctv.ui.components.CrackMeasureStep
import com.garnelio.robot.cctv.ui.components.saveToFile
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import org.koin.compose.viewmodel.koinActivityViewModel
import org.koin.androidx.compose.koinViewModel

@Composable
fun CrackMeasureDialog(
    model: CrackMeasureViewModel = koinViewModel(),
    mainModel: MainViewModel = koinActivityViewModel(),
    onDismiss: () -> Unit
) {
    val mainState = mainModel.viewState
    // These two values are remembered across recompositions and together decide which incoming
    // frame the dialog accepts.
    var waitingForBitmap by remember { mutableStateOf(false) }
    var captureToken by remember { mutableStateOf(0) }

    // Runs once on first composition. waitingForBitmap is set true before startCrackCapture, so a
    // frame that arrives right after the request passes the check in the bitmap effect.
    LaunchedEffect(Unit) {
        model.initMeasure()
        mainModel.showWaterLevel(null)
        waitingForBitmap = true
        captureToken = mainModel.nextMeasureCaptureToken()
        model.startCrackCapture(captureToken)
    }

    // Only take the frame that belongs to the capture request issued by this dialog
    LaunchedEffect(mainState.waterBmp) {
        // The effect restarts only when waterBmp changes. A frame whose token differs is skipped:
        // if token 3 was requested and a frame tagged 2 arrives, nothing happens. Once a frame is
        // taken, waitingForBitmap is false, so later frames are ignored until Reset asks again.
        if (waitingForBitmap && mainState.waterBmpToken == captureToken) {
            val bmp = mainState.waterBmp
            // A matching token with a null bitmap leaves waitingForBitmap true, so the dialog
            // keeps waiting for the next change.
            if (bmp != null) {
                model.state.setBitmap(bmp)
                // The laser light is stopped only after the frame is stored in the measure state.
                model.stopLaserLight()
                waitingForBitmap = false
                mainModel.showWaterLevel(null)
            }
        }
    }

    // The cleanup runs whenever the dialog leaves composition, whether it closes through the close
    // icon, after a save, or by a parent removing it.
    DisposableEffect(Unit) {
        onDispose {
            model.release()
            model.state.clearBitmap()
            mainModel.showWaterLevel(null)
        }
    }

    MeasureDialogFrame {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            val prompt = crackPrompt(model.state)
            Text(
                text = prompt,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 120.dp)
                    .wrapContentSize(Alignment.Center),
                color = measureDialogTitleColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            CrackMeasure(
                state = model.state,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(model.state.imgW.toFloat() / model.state.imgH)
            )
        }

        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "close",
            modifier = Modifier
                .padding(20.dp)
                .size(56.dp)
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
            // Reset clears the measure state and takes a new token. Any frame still pending from
            // the previous request then fails the token check.
            MeasureDialogActionButton(
                text = stringResource(R.string.rest),
                modifier = Modifier
                    .widthIn(min = 160.dp)
                    .height(45.dp),
                onClick = {
                    model.state.reset()
                    mainModel.showWaterLevel(null)
                    waitingForBitmap = true
                    captureToken = mainModel.nextMeasureCaptureToken()
                    model.startCrackCapture(captureToken)
                }
            )
            // Back and Save appear only once the state reports at least one result.
            if (model.state.hasResults) {
                MeasureDialogActionButton(
                    text = stringResource(R.string.back),
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .height(45.dp),
                    onClick = { model.state.undoLastResult() }
                )
            }
            // The current step picks both the label and the action. In RESULT the button calls
            // measureCrack again, just as it does in WAITING_CRACK.
            MeasureDialogActionButton(
                text = when (model.state.step) {
                    CrackMeasureStep.WAITING_LASER -> stringResource(R.string.obtain_laser_coordinates)
                    else -> stringResource(R.string.measure_crack)
                },
                modifier = Modifier
                    .widthIn(min = 210.dp)
                    .height(45.dp),
                onClick = {
                    when (model.state.step) {
                        CrackMeasureStep.WAITING_LASER -> model.captureLaserPoints()
                        CrackMeasureStep.WAITING_CRACK -> model.measureCrack()
                        CrackMeasureStep.RESULT -> model.measureCrack()
                    }
                }
            )
            if (model.state.hasResults) {
                MeasureDialogActionButton(
                    text = stringResource(R.string.save),
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .height(45.dp),
                    onClick = {
                        val file = false.createPath()
                        val ok = model.state.saveToFile(
                            file.absolutePath, model.state.imgW, model.state.imgH
                        )
                        if (ok) {
                            // On success the toast shows the file, the path is registered through
                            // savePhotoMedia, and onDismiss starts the dispose cleanup.
                            GarnelioApp.instance.getString(R.string.take_picture_success, file).toast()
                            mainModel.savePhotoMedia(file.absolutePath)
                            onDismiss()
                        } else {
                            // When saving fails, the dialog stays open with its results, so the
                            // user can try again.
                            R.string.photo_failed.toast()
                        }
                    }
                )
            }
        }
    }
}

/**
 * Maps the measure step to the prompt text shown above the image. In RESULT it appends
 * resultSummaryText after a colon. It is composable because stringResource needs a composition.
 */
@Composable
private fun crackPrompt(state: CrackMeasureState): String = when (state.step) {
    CrackMeasureStep.WAITING_LASER -> stringResource(R.string.crack_measure_laser_prompt)
    CrackMeasureStep.WAITING_CRACK -> stringResource(R.string.crack_measure_crack_prompt)
    CrackMeasureStep.RESULT -> stringResource(R.string.crack_measurement) + ": " + state.resultSummaryText
}
