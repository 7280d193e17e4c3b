package com.garnelio.robot.pipecrawler.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Surface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Plays one RTSP stream (front, back or on the secondary display) with its watermarks and grid,
 * and takes photos, measurement captures and recordings from it.
 *
 * The stream size is given as videoWidth/videoHeight, encodedWidth/encodedHeight or
 * netThreshold/area and is followed by the decoded size once the player reports it.
 * playState (front) and isSmallBox (back) tell whether the caller counts the stream as playing;
 * while either is false the last picture is covered.
 * A change of photoRequestSeq saves a photo with the watermarks to photoPath() and reports it
 * through onPhotoResult; a change of measureRequestSeq hands the plain frame to measureResult.
 * While recordWaterMark is true, the frames shown are encoded with the watermarks into the MP4 at
 * recordPath (H.264, videoRecordWidth×videoRecordHeight where given; none while pauseRecord), the
 * recorded time (ms, paused while pauseRecord) goes to updatesRecordDuration and every frame's
 * telemetryFrame() value is kept, handed to saveFrameTelemetry when recording stops.
 */
@Composable
fun RtspVideoView(
    modifier: Modifier = Modifier,
    url: String = "",
    rtspUrl: String = url,
    encodedWidth: Int = 0,
    encodedHeight: Int = 0,
    netThreshold: Int = encodedWidth,
    area: Int = encodedHeight,
    videoWidth: Int = netThreshold,
    videoHeight: Int = area,
    initialScaleType: RtspGlSurfaceView.ScaleType = RtspGlSurfaceView.ScaleType.CENTER_CROP,
    contentScaleType: RtspGlSurfaceView.ScaleType = initialScaleType,
    watermarks: List<WatermarkUi>? = null,
    videoGridEnabled: Boolean = false,
    isSecondaryDisplay: Boolean = false,
    playState: Boolean = true,
    isSmallBox: Boolean = true,
    photoRequestSeq: Int = 0,
    photoWidth: Int = 0,
    photoHeight: Int = 0,
    photoPath: () -> String = { false.createPath().path },
    onPhotoResult: (Boolean, String) -> Unit = { _, _ -> },
    measureRequestSeq: Int = 0,
    measureResult: (Bitmap) -> Unit = {},
    recordWaterMark: Boolean = false,
    recordPath: String? = null,
    pauseRecord: Boolean = false,
    videoRecordWidth: Int = 0,
    videoRecordHeight: Int = 0,
    updatesRecordDuration: (Long) -> Unit = {},
    telemetryFrame: () -> Float = { 0f },
    saveFrameTelemetry: (FloatArray) -> Unit = {},
    onPlayerStart: () -> Unit = {},
    onPlayerStop: () -> Unit = {},
    onVideoSizeChanged: (Int, Int) -> Unit = { _, _ -> },
    onDecodedSize: (Int, Int) -> Unit = { _, _ -> },
    onVideoResolutionApplied: (Int, Int) -> Unit = { _, _ -> },
    onPreviewResolutionApplied: () -> Unit = {},
    onVideoPlaySuccess: () -> Unit = {},
    onVideoPlayError: () -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { RtspGlSurfaceView(context) }
    val playback = remember { RtspPlayback(view, if (isSecondaryDisplay) "RtspVideoView secondary" else "RtspVideoView") }
    playback.url = rtspUrl
    playback.recording = recordWaterMark && recordPath != null && !pauseRecord
    playback.telemetryFrame = telemetryFrame
    playback.onVideoSize = { width, height ->
        onVideoSizeChanged(width, height)
        onDecodedSize(width, height)
        onVideoResolutionApplied(width, height)
    }
    playback.onFirstFrame = {
        onPlayerStart()
        onPreviewResolutionApplied()
    }
    playback.onHeartbeat = onVideoPlaySuccess
    playback.onError = {
        onVideoPlayError()
        onPlayerStop()
    }
    view.scaleType = contentScaleType

    LaunchedEffect(rtspUrl) { playback.sync() }
    DisposableEffect(Unit) { onDispose { playback.close() } }
    LaunchedEffect(videoWidth, videoHeight) {
        if (videoWidth > 0 && videoHeight > 0 && playback.decodedWidth == 0) view.setVideoSize(videoWidth, videoHeight)
    }

    val marks = rememberUpdatedState(watermarks.orEmpty())
    fun frameSize(width: Int, height: Int): Pair<Int, Int> = when {
        width > 0 && height > 0 -> width to height
        playback.decodedWidth > 0 -> playback.decodedWidth to playback.decodedHeight
        videoWidth > 0 && videoHeight > 0 -> videoWidth to videoHeight
        else -> 1920 to 1080
    }
    val designWidth = if (playback.decodedWidth > 0) playback.decodedWidth else videoWidth
    val designHeight = if (playback.decodedWidth > 0) playback.decodedHeight else videoHeight

    // A sequence value seen at the first composition is not a request.
    val lastPhotoSeq = remember { mutableIntStateOf(photoRequestSeq) }
    LaunchedEffect(photoRequestSeq) {
        if (photoRequestSeq == lastPhotoSeq.intValue) return@LaunchedEffect
        lastPhotoSeq.intValue = photoRequestSeq
        val (width, height) = frameSize(photoWidth, photoHeight)
        val frame = view.capture(width, height)
        val path = runCatching(photoPath).getOrElse { "" }
        val saved = frame != null && path.isNotEmpty() && withContext(Dispatchers.IO) {
            runCatching {
                drawWatermarksOnCanvas(
                    Canvas(frame), marks.value, width, height,
                    watermarkOutputScale(width, height, designWidth, designHeight),
                )
                val format = if (path.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                FileOutputStream(path).use { frame.compress(format, 100, it) }
            }.onFailure { LogPlus.e("RtspVideoView photo failed", it) }.getOrDefault(false)
        }
        onPhotoResult(saved, path)
    }

    val lastMeasureSeq = remember { mutableIntStateOf(measureRequestSeq) }
    LaunchedEffect(measureRequestSeq) {
        if (measureRequestSeq == lastMeasureSeq.intValue) return@LaunchedEffect
        lastMeasureSeq.intValue = measureRequestSeq
        val (width, height) = frameSize(0, 0)
        view.capture(width, height)?.let(measureResult)
    }

    // A recording is the MP4 at recordPath, its running time and the per-frame telemetry: each frame
    // shown while recording is drawn with the watermarks at the record size, as a photo is, and encoded.
    LaunchedEffect(recordWaterMark, recordPath) {
        val path = recordPath
        if (!recordWaterMark || path == null) return@LaunchedEffect
        val (width, height) = frameSize(videoRecordWidth, videoRecordHeight)
        val scale = watermarkOutputScale(width, height, designWidth, designHeight)
        val encoder = withContext(Dispatchers.IO) {
            runCatching { Mp4FrameEncoder(path, width, height) }
                .onFailure { LogPlus.e("RtspVideoView record failed", it) }.getOrNull()
        }
        val shown = Channel<Long>(Channel.CONFLATED)
        playback.startRecording(shown)
        // A frame shown while the last one is still being encoded is left out; an encoder error ends the frames.
        val frames = encoder?.let {
            launch(Dispatchers.Default) {
                runCatching {
                    for (ptsUs in shown) {
                        val frame = view.capture(width, height) ?: continue
                        drawWatermarksOnCanvas(Canvas(frame), marks.value, width, height, scale)
                        encoder.encode(frame, ptsUs)
                        frame.recycle()
                    }
                }.onFailure { if (it !is CancellationException) LogPlus.e("RtspVideoView record frame failed", it) }
            }
        }
        var recordedMs = 0L
        try {
            while (isActive) {
                delay(RECORD_TICK_MS)
                if (!playback.recording) continue
                recordedMs += RECORD_TICK_MS
                updatesRecordDuration(recordedMs)
            }
        } finally {
            playback.recordFrames = null
            frames?.cancel()
            saveFrameTelemetry(playback.payouts.toFloatArray())
            playback.payouts.clear()
            withContext(NonCancellable + Dispatchers.IO) {
                frames?.join()
                runCatching { encoder?.close() }.onFailure { LogPlus.e("RtspVideoView record close failed", it) }
            }
        }
    }

    Box(modifier = modifier.background(Color.Black)) {
        AndroidView(factory = { view }, modifier = Modifier.matchParentSize())
        if (!playState || !isSmallBox) {
            Box(Modifier.matchParentSize().background(Color.Black))
        }
        if (videoGridEnabled) {
            Canvas(Modifier.matchParentSize()) {
                for (i in 1..2) {
                    val x = size.width * i / 3f
                    val y = size.height * i / 3f
                    drawLine(GRID_COLOR, Offset(x, 0f), Offset(x, size.height), 1f)
                    drawLine(GRID_COLOR, Offset(0f, y), Offset(size.width, y), 1f)
                }
            }
        }
        if (!watermarks.isNullOrEmpty()) {
            WatermarkOverlay(watermarks, designWidth, designHeight, Modifier.matchParentSize())
        }
    }
}

private const val RECORD_TICK_MS = 1000L
private const val FRAME_NS = 40_000_000L
private val GRID_COLOR = Color.White.copy(alpha = 0.5f)

private suspend fun RtspGlSurfaceView.capture(width: Int, height: Int): Bitmap? =
    suspendCancellableCoroutine { continuation -> capture(width, height) { continuation.resume(it) { _, _, _ -> } } }

/**
 * The player side of [RtspVideoView]: one decoder at a time through [SerializedPlaybackCoordinator]
 * on the view's decode Surface, with the first-frame and heartbeat gates. Events arrive on the
 * main thread.
 */
private class RtspPlayback(private val view: RtspGlSurfaceView, private val tag: String) : PlaybackListener {
    var url = ""
    @Volatile var recording = false
    var telemetryFrame: () -> Float = { 0f }
    var onVideoSize: (Int, Int) -> Unit = { _, _ -> }
    var onFirstFrame: () -> Unit = {}
    var onHeartbeat: () -> Unit = {}
    var onError: () -> Unit = {}
    var decodedWidth by mutableIntStateOf(0)
    var decodedHeight by mutableIntStateOf(0)
    val payouts = ArrayList<Float>()
    /** Gets the presentation time (µs) of each frame shown while recording, time paused left out. */
    var recordFrames: SendChannel<Long>? = null
    private var recordedNs = 0L
    private var lastRecordedNs = 0L

    private var target: OwnedPlaybackTarget<Surface>? = null
    private val firstFrame = FirstRenderedFrameGate()
    private var heartbeat = FrameHeartbeatGate()
    private val coordinator = SerializedPlaybackCoordinator(
        this,
        EasyPlayerSessionFactory(view.context),
        ExecutorPlaybackCommandExecutor(tag),
    )

    init {
        view.onDecodeTarget = { decodeTarget ->
            view.post {
                target = decodeTarget
                sync()
            }
        }
    }

    fun sync() {
        firstFrame.reset()
        heartbeat = FrameHeartbeatGate()
        coordinator.update(url, target, enabled = true)
    }

    fun startRecording(frames: SendChannel<Long>) {
        payouts.clear()
        recordFrames = frames
        recordedNs = 0L
        lastRecordedNs = 0L
    }

    fun close() {
        view.onDecodeTarget = { it.close() }
        coordinator.close()
    }

    override fun onVideoSize(width: Int, height: Int) {
        decodedWidth = width
        decodedHeight = height
        view.setVideoSize(width, height)
        onVideoSize.invoke(width, height)
    }

    override fun onFrame() {
        if (recording) {
            payouts.add(telemetryFrame())
            // The first frame after a pause follows the last one before it by one frame time.
            val now = System.nanoTime()
            recordedNs += if (lastRecordedNs == 0L) FRAME_NS else now - lastRecordedNs
            lastRecordedNs = now
            recordFrames?.trySend(recordedNs / 1000)
        } else {
            lastRecordedNs = 0L
        }
        if (firstFrame.onFrameRendered()) onFirstFrame()
        if (heartbeat.onFrame(System.nanoTime()).heartbeat) onHeartbeat()
    }

    override fun onError(message: String) {
        LogPlus.e(tag, "$url: $message")
        onError.invoke()
    }
}
