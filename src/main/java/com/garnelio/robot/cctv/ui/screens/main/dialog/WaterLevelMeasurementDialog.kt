/*
 * Shows a full-screen dialog that requests a fresh water-level frame from the activity-scoped
 * MainViewModel, passes it to the interactive WaterLevelMeasure component, and then lets the user
 * either capture again or save the result. Each capture request carries a token from
 * nextMeasureCaptureToken, and a bitmap from the main view state is accepted only while the dialog
 * is waiting and only if its token matches the latest request. Older frames are therefore ignored.
 * The action buttons appear only after the component reports a confirmed measurement. Saving
 * writes the image, registers it as media and closes the dialog.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.components.WaterLevelMeasure
import com.garnelio.robot.cctv.ui.components.saveToFile
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import org.koin.compose.viewmodel.koinActivityViewModel
import org.koin.androidx.compose.koinViewModel

@Composable
fun WaterLevelMeasurementDialog(
    model: WaterLevelMeasurementViewModel = koinViewModel(),
    mainModel: MainViewModel = koinActivityViewModel(),
    onDismiss: () -> Unit
) {
    val viewState = mainModel.viewState
    // Stays true from a capture request until a matching bitmap arrives. While it is false, the
    // bitmap effect ignores any change in the view state.
    var waitingForBitmap by remember { mutableStateOf(false) }
    var captureToken by remember { mutableStateOf(0) }
    // Set by onMeasurementConfirmed and cleared when a new capture is started, so the buttons are
    // hidden during a capture.
    var showActionButtons by remember { mutableStateOf(false) }

    // Runs once, on first composition. The old bitmap is cleared before the request is made. The
    // token is assigned before startMeasureWaterLevel runs, so the matching check already compares
    // against the new token.
    LaunchedEffect(Unit) {
        mainModel.showWaterLevel(null)
        model.state.clearBitmap()
        waitingForBitmap = true
        captureToken = mainModel.nextMeasureCaptureToken()
        model.startMeasureWaterLevel(captureToken)
    }

    // Keyed on the bitmap reference, so it reruns only when waterBmp changes. For example, if
    // token 3 was requested and a bitmap tagged 2 arrives, it is skipped and waitingForBitmap
    // stays true.
    LaunchedEffect(viewState.waterBmp) {
        // Only accept the bitmap that belongs to the current capture request
        if (waitingForBitmap && viewState.waterBmpToken == captureToken) {
            val freshBitmap = viewState.waterBmp
            // If the token matches but the bitmap is null, the dialog keeps waiting for the next
            // change.
            if (freshBitmap != null) {
                model.state.setBitmap(freshBitmap)
                waitingForBitmap = false
                mainModel.showWaterLevel(null)
            }
        }
    }

    // Runs however the dialog leaves composition, so the close icon and a successful save both get
    // the same cleanup.
    DisposableEffect(Unit) {
        onDispose {
            model.state.clearBitmap()
            mainModel.showWaterLevel(null)
        }
    }

    MeasureDialogFrame {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.best_results),
                modifier = Modifier
                    .weight(1f)
                    .wrapContentSize(align = Alignment.Center),
                color = measureDialogTitleColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800
            )
            WaterLevelMeasure(
                state = model.state,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(model.state.imgW.toFloat() / model.state.imgH.toFloat()),
                onMeasurementConfirmed = {
                    showActionButtons = true
                },
            )
        }
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "close",
            modifier = Modifier
                .padding(20.dp)
                .size(56.dp)
                .align(Alignment.TopEnd)
                .clickable {
                    // Calls showWaterLevel(null) before notifying the caller. The dispose block
                    // makes the same call again.
                    mainModel.showWaterLevel(null)
                    onDismiss()
                },
            tint = Color.White
        )

        if(showActionButtons) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                MeasureDialogActionButton(
                    text = stringResource(R.string.rest),
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .height(45.dp),
                    onClick = {
                        model.state.cancel {
                            // This runs as the completion block passed to cancel. It repeats the
                            // initial request sequence with a new token, so a late bitmap for the
                            // previous token cannot be accepted.
                            showActionButtons = false
                            mainModel.showWaterLevel(null)
                            waitingForBitmap = true
                            captureToken = mainModel.nextMeasureCaptureToken()
                            model.startMeasureWaterLevel(captureToken)
                        }
                    }
                )
                MeasureDialogActionButton(
                    text = stringResource(R.string.save),
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .height(45.dp),
                    onClick = {
                        model.state.confirm {
                            // The same file supplies both the save target and the media path
                            // registered below.
                            val file = false.createPath()
                            // Renders the measured image at imgW by imgH and reports success as a
                            // Boolean.
                            if (model.state.saveToFile(
                                    filePath = file.absolutePath,
                                    viewWidth = model.state.imgW,
                                    viewHeight = model.state.imgH
                                )
                            ) {
                                GarnelioApp.instance.getString(R.string.take_picture_success, file).toast()
                                mainModel.savePhotoMedia(file.absolutePath)
                                // The dialog closes only after a successful save. On failure it
                                // stays open with the current measurement, so the user can try
                                // again.
                                onDismiss()
                            } else {
                                R.string.photo_failed.toast()
                            }
                        }
                    }
                )
            }
        }
    }
}
