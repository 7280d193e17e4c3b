/*
 * Lays out the main video area: the front RTSP stream always, plus a back view when enabled, each
 * inside a SwapSlot that makes one of them the small floating window. A collector of the model's
 * one-shot events starts or stops recording and bumps two counters; the video view reacts to a new
 * counter value by taking a photo or a measurement frame. Aspect ratios come from the configured
 * stream sizes, falling back to 16:9, while record and photo sizes come from resolution codes.
 * Size changes and playback callbacks flow back into the model.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.player.RtspGlSurfaceView
import com.garnelio.robot.pipecrawler.player.RtspVideoView
import com.garnelio.robot.pipecrawler.utils.LogPlus

@Composable
fun CentralComponent(modifier: Modifier = Modifier, model: MainViewModel) {
    val state = model.viewState
    val config by model.configState.collectAsStateWithLifecycle()
    val watermarks by model.watermarksUi.collectAsStateWithLifecycle()

    // Each increment is a new request, because the counters are passed as photoRequestSeq and
    // measureRequestSeq; remember keeps them across recompositions.
    val photoTrigger = remember { mutableIntStateOf(0) }
    val measureTrigger = remember { mutableIntStateOf(0) }

    // The Unit key starts the collector once and keeps it for as long as this composable stays in
    // composition.
    LaunchedEffect(Unit) {
        model.viewEvents.collect { event ->
            LogPlus.w("CentralComponent event => $event")
            when (event) {
                is MainViewEvent.RecordVideo -> {
                    // A non-null path means start and a null path means stop. model.viewState is
                    // read when the event arrives, not the state captured at first composition,
                    // which would be stale inside this long-lived lambda. A start while not
                    // playing only shows a toast, and a stop while not recording is silently
                    // ignored.
                    event.path?.let { path ->
                        if (model.viewState.playing) {
                            model.setRecordEvent(true)
                            model.saveVideoMedia() // 开始录制
                            LogPlus.w("record start => $path")
                        } else {
                            R.string.recording_failed.toast()
                        }
                    } ?: run {
                        if (model.viewState.isRecoded) {
                            model.setRecordEvent(false)
                            model.stopTelemetryRecording()
                            R.string.record_completed.toast()
                            LogPlus.w("record stop")
                        }
                    }
                }

                is MainViewEvent.TakePhoto -> {
                    // The token is stored in the model before the trigger fires, so showWaterLevel
                    // can later read it back through state.takePhotoToken.
                    model.switchTakePhotoType(event.type, event.token)
                    // Type 1 requests a measurement frame, and every other type requests a normal
                    // photo.
                    if (event.type == 1) {
                        measureTrigger.intValue += 1
                    } else {
                        photoTrigger.intValue += 1
                    }
                }

                else -> {}
            }
        }
    }

    val frontPair = config.frontSize
    val frontRatio = kotlin.run {
        // The divisor is converted to float first, so a zero size gives NaN or Infinity rather
        // than an exception. For example, 1920x1080 gives about 1.78, while 0x0 gives NaN and
        // falls back to 16/9.
        val r = frontPair.first / frontPair.second.toFloat()
        if (frontPair.second <= 0 || frontPair.first <= 0 || r.isNaN() || r.isInfinite()) 16f / 9f else r
    }
    // Code 1 means 1920x1080, code 2 means 1280x720, and any other code reuses the stream's own
    // size. Picture resolution below follows the same mapping.
    val frontRecordPair = when (config.videoResolution) {
        1 -> 1920 to 1080
        2 -> 1280 to 720
        else -> config.frontSize
    }
    val frontPicturePair = when (config.pictureResolution) {
        1 -> 1920 to 1080
        2 -> 1280 to 720
        else -> config.frontSize
    }

    // If the video is wider than the screen, the width is capped at 75 percent. Otherwise the
    // height is capped at 67.5 percent. For example, a ratio of 1.78 against a screenRate of 2.0
    // takes the height branch. Full screen starts from a fresh Modifier, so the caller's modifier
    // is dropped.
    val baseModifier = when {
        state.fullScreened -> Modifier.fillMaxSize()
        frontRatio > state.screenRate -> modifier
            .fillMaxWidth(0.75f)
            .aspectRatio(frontRatio)

        else -> modifier
            .fillMaxHeight(0.675f)
            .aspectRatio(frontRatio)
    }

    val backPair = config.backSize
    val backRatio = kotlin.run {
        val r = backPair.first / backPair.second.toFloat()
        if (backPair.second <= 0 || backPair.first <= 0 || r.isNaN() || r.isInfinite()) 16f / 9f else r
    }

    // The back view floats unless it is shown and swapped into the main slot
    val backIsFloating = !(state.isShowBack && state.swapped)

    // The pixel size is reported to the model on every change, and a click only does something
    // while in full screen.
    BoxWithConstraints(
        modifier = baseModifier
            .onSizeChanged { size -> model.savaSurfaceSize(size) }
            .clickable {
                if (state.fullScreened) {
                    model.fullScreenEvent()
                }
            },
    ) {
        // The front slot is small exactly when the back view is shown and swapped. The two slots
        // always get opposite isSmall values, and tapping the small one toggles the swap.
        SwapSlot(
            isSmall = !backIsFloating,
            parentWidth = constraints.maxWidth.toFloat(),
            parentHeight = constraints.maxHeight.toFloat(),
            contentRatio = frontRatio,
            model = model,
            onSmallClick = model::toggleSwap,
        ) {
            // A decoded resolution is written into config.frontSize, which in turn changes
            // frontRatio and the fallback record and photo sizes.
            RtspVideoView(
                rtspUrl = config.frontRtsp,
                videoWidth = config.frontSize.first,
                videoHeight = config.frontSize.second,
                contentScaleType = RtspGlSurfaceView.ScaleType.CENTER_CROP,
                telemetryFrame = { model.currentCableDistanceMm() },
                saveFrameTelemetry = model::saveFramePayouts,
                photoRequestSeq = photoTrigger.intValue,
                videoRecordWidth = frontRecordPair.first,
                videoRecordHeight = frontRecordPair.second,
                photoWidth = frontPicturePair.first,
                photoHeight = frontPicturePair.second,
                onPhotoResult = { success, path ->
                    if (success) {
                        model.savePhotoMedia(path)
                        model.showPhotoPreview(path)
                    } else {
                        R.string.photo_failed.toast()
                    }
                },
                measureRequestSeq = measureTrigger.intValue,
                watermarks = watermarks,
                recordWaterMark = state.isRecoded,
                recordPath = state.videoPath,
                pauseRecord = state.pauseRecord,
                updatesRecordDuration = { timer -> model.recordTimer(timer) },
                videoGridEnabled = config.videoGridEnabled,
                playState = state.playing,
                modifier = Modifier.fillMaxSize(),
                measureResult = { bitmap -> model.showWaterLevel(bitmap, state.takePhotoToken) },
                onPreviewResolutionApplied = model::onFrontVideoDisplayed,
                onVideoResolutionApplied = { width, height ->
                    model.saveConfig(config.copy(frontSize = width to height))
                },
                onVideoPlayError = {
                    model.setPlayEvent(false, true)
                },
                onVideoPlaySuccess = {
                    if (!model.viewState.playing) {
                        // The playing state is set only on the first success, while the heartbeat
                        // is sent on every success.
                        model.setPlayEvent(true, false)
                    }
                    model.notifyStreamHeartbeat()
                }
            )
        }

        // The back view is composed after the front view, so it draws on top of it, and it is
        // composed only while it is enabled.
        if (state.isShowBack) {
            SwapSlot(
                isSmall = backIsFloating,
                parentWidth = constraints.maxWidth.toFloat(),
                parentHeight = constraints.maxHeight.toFloat(),
                contentRatio = backRatio,
                model = model,
                onSmallClick = model::toggleSwap,
            ) {
                BackVideoView(
                    modifier = Modifier.fillMaxSize(),
                    model = model
                )
            }
        }
    }
}
