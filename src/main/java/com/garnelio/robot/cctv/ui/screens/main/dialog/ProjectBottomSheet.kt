/*
 * A full-screen Compose overlay that shows an inspection detail form, a media viewer and an upload
 * progress panel, all driven by one InspectionViewModel. On each composition it writes the given
 * type into the model and tracks the soft keyboard through IME insets. It also collects the
 * model's event flow, so a GoRecordEvent dismisses the sheet and then calls goToRecord. The
 * model's viewState picks what is drawn: mediaData swaps the form for InspectionMediaDisplay, and
 * isLoading lays a blocking progress panel on top. Taps that no child consumes call onDismiss.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnelio.robot.cctv.ui.screens.main.dialog.inspection.InspectionMediaDisplay
import com.garnelio.robot.cctv.ui.screens.main.dialog.inspection.SubsInspectionDetailScreen
import com.garnelio.robot.cctv.ui.shapes.HandleCardShape
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.DarkGrey
import com.garnelio.robot.pipecrawler.utils.LogPlus

import kotlinx.coroutines.flow.FlowCollector

import org.koin.compose.viewmodel.koinViewModel

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProjectBottomSheet(
    model: InspectionViewModel = koinViewModel(),
    type: Int = 0,
    onDismiss: () -> Unit
) {
    // This runs on every recomposition, so the model's projectType always follows the latest type
    // argument.
    model.projectType = type

    // Remembered copy of IME visibility that the card's background shape reads; it changes only
    // after the effect below has run.
    val keyboardVisible = remember { mutableStateOf(false) }

    val imeVisible = WindowInsets.isImeVisible
    // Keyed on imeVisible, so the effect restarts each time the keyboard shows or hides, logs a
    // line and copies the new value into keyboardVisible.
    LaunchedEffect(imeVisible) {
        if (imeVisible) {
            println("软键盘已弹出")
        } else {
            println("软键盘已收起")
        }
        keyboardVisible.value = imeVisible
    }

    // Keyed on Unit, so the collector starts once when the sheet enters composition and is
    // cancelled when it leaves; collect suspends for that whole time.
    LaunchedEffect(Unit) {
        model.viewEvents.collect(object : FlowCollector<InspectionEvent> {
            override suspend fun emit(event: InspectionEvent) {
                LogPlus.w("我啊咧咧====>${event}")
                // Only GoRecordEvent is acted on; any other event returns from emit and collection
                // simply goes on.
                when (event) {
                    is InspectionEvent.GoRecordEvent -> {
                        // onDismiss runs before goToRecord, so the caller is told to hide the
                        // sheet before the model moves on.
                        onDismiss()
                        model.goToRecord()
                    }

                    else -> return
                }
            }

        })
    }
    // The outer Box fills the screen and dismisses on any tap a child does not consume, so it acts
    // as a scrim.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onDismiss)
    ) {
        // mediaData is a pair whose first value is the media handed to the viewer and whose second
        // is the start page; the viewer's back action calls mediaPlaySwitch on the model.
        model.viewState.mediaData?.let {
            InspectionMediaDisplay(data = it.first,
                initPage = it.second,
                onBack = {
                    model.mediaPlaySwitch()
                })
        }
        // The form card is drawn only while no media is shown, so the viewer and the form never
        // appear together.
        if (model.viewState.mediaData == null) {
            val gradientColors = listOf(
                DarkGrey.copy(alpha = 0.5f),
                DarkGrey,
                DarkGrey.copy(alpha = 0.5f)
            )
            // Modifier order matters here: the 70 dp bottom padding sits outside the scroll and
            // background, the later 200 dp padding is inside the painted area, and the empty
            // clickable consumes taps so touching the card does not reach the outer dismiss
            // handler.
            Column(
                modifier = Modifier
                    .padding(bottom = 70.dp)
                    .size(1920.dp, 1320.dp)
                    .align(Alignment.BottomCenter)
                    .verticalScroll(rememberScrollState())
                    .background(
                        brush = Brush.verticalGradient(gradientColors),
                        shape = if (keyboardVisible.value) {
                            // With the keyboard up a plain rounded rectangle is used; otherwise
                            // the card uses HandleCardShape with fixed sizes.
                            RoundedCornerShape(20.dp)
                        } else {
                            HandleCardShape(180.dp, 220.dp, 0.5654f, 20.dp, 15.dp)
                        }
                    )
                    .padding(bottom = 200.dp)
                    .clickable { },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The form gets the same model instance, so its edits share state with this sheet;
                // its trailing lambda does nothing.
                SubsInspectionDetailScreen(
                    model, modifier = Modifier
                        .padding(top = 80.dp)
                        .align(Alignment.CenterHorizontally)
                        .size(1654.4f.dp, 924.dp),
                ) {}
            }
        }
        // The loading layer is drawn last so it covers the form or viewer, and its empty clickable
        // blocks taps from reaching both that content and the outer dismiss.
        if (model.viewState.isLoading) {
            Box(modifier = Modifier
                .fillMaxSize()
                .clickable { }) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(400.dp)
                        .background(
                            Color.Black.copy(alpha = 0.6f),
                            shape = RoundedCornerShape(12.dp)
                        )
                ) {
                    val infiniteTransition = rememberInfiniteTransition("loading")
                    // Rotation goes linearly from 0 to 360 degrees over 1800 ms and repeats for as
                    // long as the panel is composed.
                    val rotation by infiniteTransition.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(durationMillis = 1800, easing = LinearEasing)
                        ),
                        label = "rotation"
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(R.drawable.smart_show_loading_img),
                            contentDescription = "loading",
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .size(150.dp)
                                .rotate(rotation)
                        )
                        val totalVideoCount = model.viewState.totalVideoCount
                        val uploadingVideoIndex = model.viewState.uploadingVideoIndex
                        val updateProgress = model.viewState.updateProgress
                        
                        // Example: total 0 and progress 40 shows only the progress text; total 3
                        // with index 0 shows the preparing text for 3 videos; total 3, index 2 and
                        // progress 40 shows the current-video text with 3, 2 and 40.
                        val loadingText = when {
                            totalVideoCount <= 0 -> stringResource(R.string.upload_video_progress, updateProgress)
                            uploadingVideoIndex <= 0 -> stringResource(R.string.upload_video_preparing, totalVideoCount)
                            else -> stringResource(R.string.upload_video_current, totalVideoCount, uploadingVideoIndex, updateProgress)
                        }
                        
                        Text(
                            text = loadingText,
                            modifier = Modifier.padding(top = 20.dp),
                            color = Color.White,
                            fontSize = 30.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "close",
                        modifier = Modifier
                            .padding(20.dp)
                            .size(50.dp)
                            .align(Alignment.TopEnd)
                            .clickable {
                                // The close icon only calls closeLoading; the panel disappears
                                // once the model's isLoading turns false.
                                model.closeLoading()
                            },
                        tint = Color.White
                    )
                }


            }
        }
    }
}
