/*
 * Backs the main camera screen by keeping one Compose-observed MainState that every action
 * replaces through copy, next to flows for gamepad input, config and watermark overlays. The init
 * block starts several long-running collectors. A stream-heartbeat watchdog restarts the front
 * camera. A snapshotFlow state machine drives the emergency-stop dialogs from emergencyState and
 * cable control. Storage mount events refresh the storage list and rescan for APK updates. A
 * one-second ticker updates speed and accumulates component usage time, which is written to the
 * DAO every 60 ticks or on a usage event. Media, frame payouts and telemetry CSV export go through
 * the DAO and telemetry classes on Dispatchers.IO.
 */
package com.garnelio.robot.cctv.ui.screens.main

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.AppUtils
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.local.ApkUpdateScanner
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.StorageManager
import com.garnelio.robot.cctv.data.local.TelemetryCsvExporter
import com.garnelio.robot.cctv.data.local.TelemetryRecorder
import com.garnelio.robot.cctv.data.local.WatermarkSeeder
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.entity.toWatermarkUi
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.data.model.StorageEvent
import com.garnelio.robot.cctv.ui.screens.main.dialog.watermarkClockPosition
import com.garnelio.robot.cctv.ui.screens.main.dialog.watermarkDistanceText
import com.garnelio.robot.cctv.ui.screens.main.dialog.watermarkPanTiltText
import com.garnelio.robot.cctv.utils.absPtzPitchAngle
import com.garnelio.robot.cctv.utils.allStoragePath
import com.garnelio.robot.cctv.utils.autoConnectWifi
import com.garnelio.robot.cctv.utils.ptzRollDisplayAngle
import com.garnelio.robot.cctv.utils.toDistance
import com.garnelio.robot.cctv.utils.toSpeed
import com.garnelio.robot.cctv.utils.toSpeedUnit
import com.garnelio.robot.cctv.utils.toUnit
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.player.WatermarkUi
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.RtspUrlTool
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import org.koin.android.annotation.KoinViewModel

/**
 * Built by Koin with all collaborators injected; the ViewModel owns no hardware itself and reaches
 * the crawler, camera and storage only through these managers and the cctvUtil singleton.
 */
@KoinViewModel
class MainViewModel(
    private val configManager: ConfigManager,
    private val storageManager: StorageManager,
    private val gamepadManager: GamepadManager,
    private val cctvManager: CctvEventManager,
    private val dBao: GarnelioDao,
    private val telemetryRecorder: TelemetryRecorder,
    private val telemetryCsvExporter: TelemetryCsvExporter,
    private val apkUpdateScanner: ApkUpdateScanner
) : ViewModel() {

    // ==================== 存储路径管理 ====================
    private var storageRefreshJob: Job? = null
    /**
     * Job that waits for a newly mounted path to show up in the storage list; each new mount and
     * each unmount cancels it, so at most one such wait is alive.
     */
    private var stableStorageMountJob: Job? = null
    /**
     * Polling job started on a USB attach event; a Mounted event cancels it because the mount
     * callback already names the path.
     */
    private var usbVolumeWaitJob: Job? = null
    /**
     * Current APK scan; checkApkUpdate cancels the previous one first, so rapid mounts leave only
     * the latest scan running.
     */
    private var apkUpdateJob: Job? = null

    /**
     * Ticker job; startTimer returns early while it is active, so repeated calls never start a
     * second loop.
     */
    var timerJob: Job? = null
    /**
     * Counts one-second ticks; on reaching 60 the ticker flushes usage and resets it, so usage is
     * written roughly once a minute.
     */
    private var minuteCounter = 0

    /** 测量拍照 token 的自增种子 */
    private var measureCaptureTokenSeed = 0

    // ==================== 使用时长累计 ====================
    private var cableDurationAccumMs = 0L
    /**
     * Together with cableDurationAccumMs these millisecond totals are read and written only inside
     * synchronized(usageLock), since the IO ticker and flushComponentUsage can touch them from
     * different threads.
     */
    private var crawlerDurationAccumMs = 0L
    private var ptzDurationAccumMs = 0L

    // ==================== 急停状态 ====================
    /** 急停解除后，是否需要在重新拿到线控权时检查履带连接 */
    private var checkCrawlerOnPermissionAcquire = false
    /** 用户确认解除急停后，等待急停解除结果期间为 true */
    private var emergencyReleaseProcessing = false
    /** 每次急停按下/松开时 +1，用于判断异步回调是否已过期 */
    @Volatile
    private var emergencyGeneration = 0
    /**
     * Delayed one-second evaluation started when cable control is regained during a pending
     * release; a new press, a resolved release or a dismissed dialog cancels it.
     */
    private var permissionAcquireEvaluationJob: Job? = null
    /**
     * Previous emergencyState value seen by the monitor; starting at 0 means a value of 1 on the
     * first emission counts as a fresh press.
     */
    private var lastEmergencyState = 0

    // CctvViewState 通过 CctvEventManager 访问
    val cctvViewState: CctvViewState get() = cctvManager.viewState

    // ==================== MainViewState（唯一可变状态容器）====================
    var viewState: MainState by mutableStateOf(MainState())
        /**
         * Only this class assigns viewState; the gamepad manager writes back through the
         * setUpdateState callback, so every change replaces the whole MainState and Compose
         * observes the new instance.
         */
        private set

    /**
     * Resolved on first use, after which every call goes to the same getInstance() object.
     */
    val cctvUtil: CctvUtil by lazy { CctvUtil.getInstance() }

    // ==================== 手柄事件流 =========================================
    val leftJoystickFlow: SharedFlow<GenericEvent> = gamepadManager.leftEvents
    /**
     * These gamepad flows are exposed unchanged, so screens collect the manager's own streams
     * rather than copies.
     */
    val rightJoystickFlow: SharedFlow<GenericEvent> = gamepadManager.rightEvents
    val centerPressedFlow: StateFlow<Boolean> = gamepadManager.centerPressed
    val rightCenterPressedFlow: StateFlow<Boolean> = gamepadManager.rightCenterPressed

    // ==================== 配置状态 ====================
    val configState: StateFlow<AppConfig> = configManager.configFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = AppConfig()
    )

    // ==================== 水印 ====================
    /** 水印 UI 列表：过滤掉 disabled 的水印，并按当前状态与配置填充显示内容。 */
    val watermarksUi: StateFlow<List<WatermarkUi>> = combine(
        dBao.getAllWaterMarks(),
        flow<Unit> {
            // 定时触发，刷新日期等实时水印
            while (true) {
                // The one-second Unit ticker makes combine re-run even when no other source emits,
                // which is what keeps the date text moving.
                emit(Unit)
                // One second matches the seconds field of the date pattern; a longer delay would
                // make the clock skip.
                delay(1000)
            }
        },
        cctvManager.watermarkEditing,
        dBao.getActiveInspectionFlow(),
        configState
    ) { entities, _, isEditing, activeInspection, cfg ->
        if (isEditing) {
            // 编辑水印模式：全部隐藏
            emptyList()
        } else {
            // Disabled entities are dropped; each remaining entity gets key-specific text, and a
            // key outside the listed ones gets null from the else branch.
            entities.filter { it.enabled }.map { ent ->
                val ui = ent.toWatermarkUi(when (ent.key) {
                    "pan_tilt_angles" ->
                        watermarkPanTiltText(cctvViewState.ptzRollAngleToCrawler.ptzRollDisplayAngle().toString(), cctvViewState.ptzPitchAngle.absPtzPitchAngle())
                    "date" -> {
                        // hr24 picks the 24-hour pattern; otherwise the 12-hour pattern with an
                        // AM/PM marker is used, both with day first.
                        val format = if (cfg.hr24) "dd/MM/yyyy HH:mm:ss" else "dd/MM/yyyy h:mm:ss a"
                        // A new formatter is built on every tick and formats the current
                        // wall-clock time in the default locale.
                        SimpleDateFormat(format, Locale.getDefault()).format(System.currentTimeMillis())
                    }
                    "speed" -> GarnelioApp.instance.getString(R.string.speed, cctvViewState.cableSpeed.toSpeed(cfg.unitType), cfg.unitType.toSpeedUnit())
                    "distance" ->
                        watermarkDistanceText(cctvViewState.absDis.toDistance(cfg.unitType), cctvViewState.relativeDis.toDistance(cfg.unitType), cfg.unitType.toUnit(), cfg.disBothed)
                    "up_direction" -> watermarkClockPosition(cctvViewState.ptzRollAngleToCrawler)
                    "inspection" -> GarnelioApp.instance.getString(R.string.inspection_name, activeInspection?.location ?: "")
                    else -> null
                })
                ui
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Buffered channel: events queue until the screen collects them, and trySend never suspends
     * the caller.
     */
    private val _viewEvents = Channel<MainViewEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to exactly one collector, so a second collector would split
     * events rather than duplicate them.
     */
    val viewEvents: Flow<MainViewEvent> = _viewEvents.receiveAsFlow()

    // ==================== 流心跳 + 初始化 ====================
    private val _streamHeartbeat = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /** 当前激活的巡检任务 */
    val activeInspection: StateFlow<InspectionEntity?> =
        dBao.getActiveInspectionFlow().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val usageLock = Any()
    /**
     * Uses the monotonic elapsed clock so wall-clock changes cannot produce negative deltas; the
     * first tick counts time since the ViewModel was created.
     */
    private var lastUsageTickElapsed = SystemClock.elapsedRealtime()

    /**
     * Lazy so the RTSP helper is built only when the stream watchdog first needs a new URL.
     */
    private val rtspUrlTool by lazy { RtspUrlTool(configManager) }

    init {
        // 补齐缺失的默认水印
        viewModelScope.launch(Dispatchers.IO) {
            // Seeding runs on IO next to the other init work; watermarksUi simply re-emits once
            // the DAO flow reflects the inserted rows.
            WatermarkSeeder.seedMissingDefaults(dBao)
        }

        // The watchdog is armed before anything else, but it fires only after the first heartbeat,
        // because debounce needs an emission to time out from.
        startStreamMonitoring()
        storeMountEvents()

        // 启动时刷新一次存储路径
        getExternalStoragePath()

        // 初始化 gamepad 事件处理
        gamepadEvent()
        // Starts the one-second loop that drives speed calculation and usage accounting.
        startTimer()

        // 收到使用时长更新事件时落库
        cctvManager.usageUpdateEvent
            .onEach { isReset -> flushComponentUsage(isReset) }
            .launchIn(viewModelScope)

        // Both emergency monitors read cctvViewState through snapshotFlow, so they react to
        // Compose state writes from the event manager.
        monitorEmergencyState()
        monitorEmergencyDialogEligibility()
        checkApkUpdate()
    }

    /** 已被用户忽略的升级包路径，不再重复提示 */
    private val dismissedUpdatePaths = mutableSetOf<String>()

    /**
     * Kotlin initializes properties in declaration order, so this and the two properties near it
     * are assigned only after the init block above has run.
     */
    private var emergencyFlowState = EmergencyFlowState.IDLE
    /**
     * Baseline for detecting cable-control transitions in monitorEmergencyDialogEligibility.
     */
    private var lastCableControlState = cctvViewState.cableControl()

    /**
     * Idempotent ticker start: the loop runs on IO until viewModelScope is cancelled.
     */
    fun startTimer() {
        if (timerJob?.isActive == true) return
        timerJob = viewModelScope.launch(Dispatchers.IO) {
            // Config is read once before the loop, so the autoWifi choice applies only at start
            // and later toggles do not affect this job.
            val config = configManager.configFlow.first()
            if (config.autoWifi)  dBao.autoConnectWifi()
            while (isActive) {
                // Called every second, so calculateSpeed gets a one-second sampling interval.
                cctvManager.calculateSpeed()
                accumulateUsageDuration()
                // Usage is accumulated before the counter check, so the flush at tick 60 includes
                // the current second.
                minuteCounter++
                if (minuteCounter >= 60) { flushComponentUsage(false); minuteCounter = 0 }
                // The actual period is one second plus loop work; accumulateUsageDuration measures
                // real elapsed time, so drift does not distort usage totals.
                delay(1000)
            }
        }
    }
    /**
     * 初始化手柄事件（状态获取、事件回调、摇杆事件处理）
     */
    private fun gamepadEvent() {
        // 1. 注册状态获取函数（GamepadManager 读取 MainViewState）
        gamepadManager.setStateProvider { viewState }

        // 2. 注册状态更新回调（手柄修改状态时回写 MainViewState）
        gamepadManager.setUpdateState { state ->
            if (!state.isShowBack && state.swapped) {
                // A swapped view is kept only while the back view is shown; once isShowBack is
                // false, swapped is forced back to false.
                viewState = state.copy(swapped = false)
            } else {
                viewState = state
            }
        }

        // 3. 注册事件回调
        gamepadManager.setUpdateEvents(::handlerUserEvent)


        // Starts the manager's joystick processing once the state provider and callbacks above are
        // registered, since it reads and writes through them.
        gamepadManager.processJoystickEvent()
    }
    /**
     * Watchdog: the screen calls notifyStreamHeartbeat per frame or tick, and if no heartbeat
     * arrives for 3.5 seconds the stream is treated as dead.
     */
    private fun startStreamMonitoring() {
        _streamHeartbeat
            .debounce(3500.milliseconds)
            .onEach {
                if (viewState.playing) {
                    // If recording was on when the stream stopped, pauseRecord is set so the
                    // recording is paused, not left writing a frozen stream.
                    viewState = viewState.copy(playing = false,
                        pauseRecord = if (viewState.isRecoded)true else viewState.pauseRecord)
                }
                LogPlus.e("检测到流超时，更新状态为停止")
                // Clears the saved front RTSP URL, releases the front camera and asks rtspUrlTool
                // for a fresh URL, in that order, so reconnection does not reuse the stale
                // address.
                configManager.updateConfig { copy(frontRtsp = "") }
                FrontCameraUtil.getInstance().release()
                rtspUrlTool.obtainRtsp()
            }
            .launchIn(viewModelScope)
    }

    /**
     * Sends the stored videoPath straight to the screen, skipping the inspection check in
     * handlerUserEvent.
     */
    fun takeVideoEvent(){
        _viewEvents.trySend(MainViewEvent.RecordVideo(viewState.videoPath))
    }

    /**
     * Written by the screen's recording timer; saveVideoMedia's telemetry reads this value through
     * its recordTimeProvider.
     */
    fun recordTimer(count: Long){
        viewState = viewState.copy(recordTime = count)
    }
    fun closeVideoTip() {
        // -1 is the same value handlerUserEvent stores when it forwards the record event itself.
        viewState = viewState.copy(videoTipShow = -1)
    }

    // ==================== 事件处理 ====================
    fun handlerUserEvent(event: MainViewEvent){
        // Central dispatcher for gamepad and UI events; only RecordVideo and GoRecordEvent are
        // intercepted, and every other event goes straight to the screen.
        when (event) {
            is MainViewEvent.RecordVideo -> {
                // With a path the decision runs on IO; a null path is forwarded unchanged to the
                // screen.
                event.path?.let { path ->
                    viewModelScope.launch(Dispatchers.IO) {
                        // Tip codes: 0 means no active inspection, -1 means an active inspection
                        // without videos (the event is forwarded), and 1 means the inspection
                        // already has videos.
                        var videoTip = 1
                        val active = dBao.queryInspectionIsActive(true)
                        if (active == null) {
                            // 没有巡检
                            videoTip = 0
                        } else {
                            val inspection = dBao.getInspectionWithMediaById(active.id)
                            if (inspection?.getVideosWithSnapshots().isNullOrEmpty()) {
                                // 有巡检但无视频，转发事件
                                _viewEvents.trySend(event)
                                videoTip = -1
                            }
                        }
                        // The path is stored whatever the tip, so a later GoRecordEvent or
                        // takeVideoEvent can resend it.
                        viewState = viewState.copy(videoTipShow = videoTip, videoPath = path)
                    }
                } ?: _viewEvents.trySend(event)
            }
            is MainViewEvent.GoRecordEvent -> {
                // Re-emits RecordVideo with the stored path directly to the channel, so the
                // inspection lookup is not repeated.
                _viewEvents.trySend(MainViewEvent.RecordVideo(viewState.videoPath))
            }
            else -> _viewEvents.trySend(event)
        }
    }

    // ==================== 急停 ====================
    private fun monitorEmergencyState() {
        // snapshotFlow plus distinctUntilChanged turns Compose state into a stream of changes;
        // only 0/1 edges are handled below, and any other value just updates lastEmergencyState.
        snapshotFlow { cctvViewState.emergencyState }
            .distinctUntilChanged()
            .onEach { currentState ->
                val previousState = lastEmergencyState
                lastEmergencyState = currentState
                when {
                    // A press is any change to 1 from a non-1 value, including the initial 0.
                    previousState != 1 && currentState == 1 -> {
                        // Bumping the generation makes every isStillPressed lambda and release
                        // callback captured earlier see a mismatch and stop.
                        emergencyGeneration++
                        val generation = emergencyGeneration
                        emergencyFlowState = EmergencyFlowState.PHYSICAL_PRESSED
                        checkCrawlerOnPermissionAcquire = false
                        permissionAcquireEvaluationJob?.cancel()
                        permissionAcquireEvaluationJob = null
                        emergencyReleaseProcessing = false
                        // The stop command is sent only while this device holds cable control; the
                        // lambda lets the manager re-check that this press is still current, still
                        // at 1 and still under control.
                        if (cctvViewState.cableControl()) {
                            gamepadManager.emergencyStop(true, isStillPressed = {
                                generation == emergencyGeneration &&
                                    cctvViewState.emergencyState == 1 &&
                                    cctvViewState.cableControl()
                            })
                        }
                        // The pressed dialog is shown even without control, and any leftover
                        // released dialog is hidden.
                        viewState = viewState.copy(showEmergencyPressedDialog = true, showEmergencyReleasedDialog = false)
                    }
                    // A 1 to 0 edge starts the release phase; the user must confirm or the crawler
                    // check must pass before the flow returns to IDLE.
                    previousState == 1 && currentState == 0 -> {
                        emergencyGeneration++
                        emergencyFlowState = EmergencyFlowState.RELEASE_PENDING
                        // Without control at release time, the crawler check is deferred until
                        // control is regained in onCablePermissionAcquired.
                        checkCrawlerOnPermissionAcquire = !cctvViewState.cableControl()
                        viewState = viewState.copy(showEmergencyPressedDialog = false, showEmergencyReleasedDialog = false)
                        // With control held and no pending check, this shows the released dialog
                        // at once.
                        refreshEmergencyReleasedDialog()
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    private fun monitorEmergencyDialogEligibility() {
        // Watches cable control so that gaining or losing it during a release can show, hide or
        // defer the released dialog.
        snapshotFlow { cctvViewState.cableControl() }
            .distinctUntilChanged()
            .onEach { currentControl ->
                val previousControl = lastCableControlState
                lastCableControlState = currentControl
                // A false to true edge goes to the delayed crawler evaluation; all other changes
                // only refresh the dialog.
                if (!previousControl && currentControl) {
                    onCablePermissionAcquired()
                } else {
                    if (
                        previousControl &&
                        !currentControl &&
                        emergencyFlowState == EmergencyFlowState.RELEASE_PENDING
                    ) {
                        // Losing control mid-release requires a fresh crawler check when control
                        // returns, so the dialog stays hidden until then.
                        checkCrawlerOnPermissionAcquire = true
                    }
                    refreshEmergencyReleasedDialog()
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Runs after control is gained, from the monitor or obtainControlPermissions, and does the
     * delayed crawler check only when a release is pending and flagged.
     */
    private fun onCablePermissionAcquired() {
        if (emergencyFlowState != EmergencyFlowState.RELEASE_PENDING || !checkCrawlerOnPermissionAcquire) {
            refreshEmergencyReleasedDialog()
            return
        }
        val generation = emergencyGeneration
        permissionAcquireEvaluationJob?.cancel()
        permissionAcquireEvaluationJob = viewModelScope.launch {
            // The one-second wait lets connection state settle; the checks after it drop the
            // result if another press, a state change or lost control happened meanwhile.
            delay(1000.milliseconds)
            permissionAcquireEvaluationJob = null
            if (
                generation != emergencyGeneration ||
                emergencyFlowState != EmergencyFlowState.RELEASE_PENDING ||
                !cctvViewState.cableControl()
            ) return@launch
            // Example: pending release, flag set, control gained, crawlerConnected false after a
            // second; the flag clears and refresh sees all five conditions true, so the dialog
            // appears.
            checkCrawlerOnPermissionAcquire = false
            if (cctvViewState.crawlerConnected) {
                // A connected crawler ends the release silently, without asking the user.
                resolveEmergencyRelease()
            } else {
                refreshEmergencyReleasedDialog()
            }
        }
    }

    private fun refreshEmergencyReleasedDialog() {
        // The dialog shows only while a release is pending, the button reads 0, control is held,
        // no crawler check is outstanding and no confirm is in flight.
        val show = emergencyFlowState == EmergencyFlowState.RELEASE_PENDING &&
            cctvViewState.emergencyState == 0 &&
            cctvViewState.cableControl() &&
            !checkCrawlerOnPermissionAcquire &&
            !emergencyReleaseProcessing
        // viewState is replaced only when visibility actually changes.
        if (viewState.showEmergencyReleasedDialog != show) {
            viewState = viewState.copy(showEmergencyReleasedDialog = show)
        }
    }

    /**
     * Single exit from the release phase: resets all emergency bookkeeping to IDLE and hides both
     * the crawler tip and the released dialog.
     */
    private fun resolveEmergencyRelease() {
        emergencyFlowState = EmergencyFlowState.IDLE
        checkCrawlerOnPermissionAcquire = false
        permissionAcquireEvaluationJob?.cancel()
        permissionAcquireEvaluationJob = null
        emergencyReleaseProcessing = false
        viewState = viewState.copy(showEmergencyCrawlerTip = false, showEmergencyReleasedDialog = false)
    }

    /**
     * 急停处理完成后收起处理状态；若解除请求仍在等待，则继续处理解除。
     */
    internal suspend fun emergencyStopResult() {
        // Always clears the processing flag first; the release check below depends on
        // emergencyReleaseProcessing, not on this field.
        viewState = viewState.copy(
            emergencyProcessing = false,
        )
        // A release requested while the stop was still processing is finished here.
        if (emergencyFlowState == EmergencyFlowState.RELEASE_PENDING && emergencyReleaseProcessing) {
            resolveEmergencyRelease()
        }
    }

    /**
     * Also hides the pressed tip, so both pressed indicators close together.
     */
    fun dismissEmergencyPressedDialog() {
        viewState = viewState.copy(showEmergencyPressedDialog = false, showEmergencyPressedTip = false)
    }

    /**
     * Confirming does nothing while a confirm is in flight; without control it only re-evaluates
     * the dialog, which then hides.
     */
    fun confirmEmergencyRelease() {
        if (emergencyReleaseProcessing) return
        if (!cctvViewState.cableControl()) {
            refreshEmergencyReleasedDialog()
            return
        }
        // Setting the flag makes refreshEmergencyReleasedDialog keep the dialog hidden until the
        // callback below clears it.
        emergencyReleaseProcessing = true
        viewState = viewState.copy(showEmergencyReleasedDialog = false)
        // The captured generation lets the callback ignore a result that arrives after a new press
        // or release.
        val generation = emergencyGeneration
        gamepadManager.emergencyStop(
            isClose = false,
            isStillPressed = {
                generation == emergencyGeneration &&
                    cctvViewState.emergencyState == 0 &&
                    cctvViewState.cableControl()
            }
        ) { released ->
            viewModelScope.launch {
                // The callback may come from any thread, so its handling is moved onto
                // viewModelScope before touching state.
                if (generation != emergencyGeneration) return@launch
                emergencyReleaseProcessing = false
                // A failed release leaves the flow pending and may show the dialog again so the
                // user can retry.
                if (released) {
                    resolveEmergencyRelease()
                } else {
                    refreshEmergencyReleasedDialog()
                }
            }
        }
    }

    /**
     * Closing the dialog abandons the release flow to IDLE, but not while a confirm is being
     * processed.
     */
    fun dismissEmergencyReleasedDialog() {
        if (emergencyReleaseProcessing) return
        emergencyFlowState = EmergencyFlowState.IDLE
        checkCrawlerOnPermissionAcquire = false
        permissionAcquireEvaluationJob?.cancel()
        permissionAcquireEvaluationJob = null
        viewState = viewState.copy(showEmergencyReleasedDialog = false)
    }

    /**
     * Direct stop or release from the UI; after a successful release the camera control flag and
     * the cable draw setting are sent from the current cableControl value.
     */
    fun emergencyStop(isClose: Boolean){
        gamepadManager.emergencyStop(isClose) { released ->
            if (released && !isClose) {
                viewModelScope.launch {
                    // 清除poty控制权
                    cctvUtil.setCloudPoty(cctvViewState.cableControl())
                    LogPlus.w("标签:急停事件 是否需要清除控制权：${cctvViewState.cableControl()}")
                    // 清除电缆控制权
                    cctvUtil.setDraw(cctvViewState.cableControl(), true)
                    LogPlus.w("标签:急停事件 是否需要清除控制权:${cctvViewState.cableControl()}")
                }
            }
        }
    }
    // ==================== 配置保存 ====================
    fun saveConfig(config: AppConfig) {
        // Persisted asynchronously; configState picks up the change through configFlow.
        viewModelScope.launch {
            configManager.updateConfig(config)
        }
    }

    // ==================== USB 插拔事件 ====================
    /**
     * 监听外部存储的挂载和卸载事件
     */
    private fun storeMountEvents(){
        // The three storage events move through wait, refresh and rescan steps that all cancel
        // their predecessors, so repeated plug events do not stack jobs.
        storageManager.storageEvent.onEach {
            when (it) {
                is StorageEvent.Mounted -> {
                    // The mount callback supersedes the attach-triggered polling, which would
                    // otherwise start a second stable-mount wait.
                    usbVolumeWaitJob?.cancel() // 已收到挂载回调，取消正在轮询的 Job
                    LogPlus.w("ViewModel 收到挂载回调: ${it.path}")
                    waitStableMountedStorage(it.path)
                }
                is StorageEvent.Unmounted -> {
                    LogPlus.w("ViewModel 收到卸载回调")
                    handleStorageUnmounted()
                }
                StorageEvent.UsbAttached -> {
                    LogPlus.w("ViewModel 收到 USB 硬件插入，开始轮询等待卷挂载")
                    // An attach alone carries no path, so the new volume is found by diffing the
                    // external path list.
                    waitUsbVolumeReady()
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * 扫描外接设备下的 .apk 升级包，找到可用的升级包时写入 pendingUpdate 触发对话框。
     * 同一个 filePath 已被 dismissUpdate() 过就不再弹。
     */
    fun checkApkUpdate(extraRoot: String? = null) {
        // Every call restarts the scan; extraRoot adds a freshly mounted path to the scanner's
        // roots.
        apkUpdateJob?.cancel()
        apkUpdateJob = viewModelScope.launch(Dispatchers.IO) {
            // 设置页"定期更新"关闭时直接跳过，不扫外部存储也不弹对话框
            val cfg = configManager.configFlow.first()
            // With autoUpdate off, nothing is scanned and no dialog appears.
            if (!cfg.autoUpdate) return@launch
            val roots = if (extraRoot.isNullOrBlank()) emptyList() else listOf(extraRoot)
            // CancellationException is rethrown so cancelling apkUpdateJob still stops the
            // coroutine; any other failure is logged and treated as no update.
            val info = try {
                apkUpdateScanner.scan(roots)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogPlus.e("APK 升级检查失败: ${e.message}")
                null
            } ?: return@launch
            // Paths dismissed earlier in this ViewModel's lifetime are never offered again.
            if (info.filePath in dismissedUpdatePaths) return@launch
            // Skips re-posting the same package, so a rescan does not reopen a dialog the user is
            // looking at.
            if (viewState.pendingUpdate?.filePath == info.filePath) return@launch
            val updateFile = File(info.filePath)
            // The file is checked again, since removable storage may vanish between scan and
            // prompt.
            if (!updateFile.isFile || !updateFile.canRead()) return@launch
            viewState = viewState.copy(pendingUpdate = info)
        }
    }

    /**
     * Remembers the dismissed path before clearing it, so later scans of the same file are
     * ignored.
     */
    fun dismissUpdate() {
        viewState.pendingUpdate?.filePath?.let { dismissedUpdatePaths += it }
        viewState = viewState.copy(pendingUpdate = null)
    }

    /**
     * pendingUpdate is cleared before any check, so the dialog closes even when the file is gone
     * or installation throws.
     */
    fun confirmUpdate() {
        val info = viewState.pendingUpdate ?: run {
            return
        }
        viewState = viewState.copy(pendingUpdate = null)
        val updateFile = File(info.filePath)
        if (!updateFile.isFile || !updateFile.canRead()) {
            LogPlus.e("升级 APK 文件丢失: ${info.filePath}")
            return
        }
        try {
            AppUtils.installApp(updateFile)
        } catch (e: Exception) {
            LogPlus.e("升级 APK 安装调用失败: ${e.message}")
        }
    }

    /**
     * Refreshes the storage list, preferring the internal entry as the shown storage, or else the
     * first entry.
     */
    fun getExternalStoragePath(delayMillis: Long = 0L) {
        storageRefreshJob?.cancel()
        storageRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            if (delayMillis > 0) delay(delayMillis)
            val allPath = GarnelioApp.instance.allStoragePath()
            if (allPath.isEmpty()) {
                LogPlus.w("未找到外接存储路径,3秒后重试...")
                // While no storage is found, this schedules a new job three seconds later and the
                // current job returns, so only one retry is ever pending.
                getExternalStoragePath(delayMillis = 3000)
                return@launch
            }
            val storageItem = allPath.find { it.isInternal } ?: allPath.firstOrNull()
            // The result is applied on the main thread.
            withContext(Dispatchers.Main) {
                viewState = viewState.copy(storageList = allPath, showStorage = storageItem)
            }
        }
    }

    /**
     * Suspending variant: stores the first non-internal path as tfCardPath and a list with
     * duplicate paths removed.
     */
    internal suspend fun loadExternalStoragePath(delayMillis: Long) {
        if (delayMillis > 0) delay(delayMillis)
        val storage = GarnelioApp.instance.allStoragePath()
        // Only the first non-internal storage becomes the current path; it is null when none is
        // mounted.
        val newPaths = storage.firstOrNull { !it.isInternal }?.path
        val uiStorage = storage
            .distinctBy { it.path }
        viewState = viewState.copy(
            tfCardPath = newPaths,
            storageList = uiStorage,
        )
        // With no external storage, the config keeps its previously saved path.
        if (newPaths != null) {
            // Only a found path is saved to config, so unplugging never erases the saved card
            // path.
            configManager.updateConfig { it.copy(tfCardPath = newPaths) }
        }
    }

    /**
     * Drops pending removable work and the update prompt, keeps only internal entries, then
     * rescans after 500 ms.
     */
    private fun handleStorageUnmounted() {
        cancelRemovableUpdateWork()
        storageRefreshJob?.cancel()
        viewState = viewState.copy(
            showStorage = null,
            storageList = viewState.storageList.filter { it.isInternal }
        )
        getExternalStoragePath(500L)
    }

    /** 当前所有外部（非内部）存储的路径 */
    private fun currentExternalPaths(): Set<String> {
        // Fresh external path set on every call, used as the polling probe by both wait functions.
        return GarnelioApp.instance
            .allStoragePath()
            .filter { !it.isInternal }
            .map { it.path }
            .toSet()
    }

    /**
     * 稳定等待新挂载的外部存储路径。
     */
    private fun waitStableMountedStorage(mountedPath: String) {
        // Also cancels storageRefreshJob, so an older retry cannot overwrite the list built once
        // this mount is ready.
        stableStorageMountJob?.cancel()
        storageRefreshJob?.cancel()
        stableStorageMountJob = viewModelScope.launch(Dispatchers.IO) {
            // 等待挂载路径出现在外部存储列表中
            val ready = withTimeoutOrNull(8000L.milliseconds) {
                while (mountedPath !in currentExternalPaths()) delay(500)
                true
            }
            if (ready == null) {
                LogPlus.w("新挂载路径校验超时或未检测到新增路径: $mountedPath")
                return@launch
            }
            // The refresh and the APK scan start only after the path is confirmed, so the scanner
            // sees a readable volume.
            getExternalStoragePath()
            checkApkUpdate(extraRoot = mountedPath)
        }
    }

    /**
     * USB 硬件插入时，轮询外部存储列表，等待出现新的卷。
     */
    private fun waitUsbVolumeReady() {
        // Takes a baseline of existing external paths so the first path not in it is treated as
        // the new USB volume.
        usbVolumeWaitJob?.cancel()
        usbVolumeWaitJob = viewModelScope.launch(Dispatchers.IO) {
            val initPaths = currentExternalPaths()
            val newPath = withTimeoutOrNull(8000L.milliseconds) {
                var found: String? = null
                while (found == null) {
                    found = currentExternalPaths().firstOrNull { it !in initPaths }
                    if (found == null) delay(500)
                }
                found
            }
            if (newPath != null) {
                LogPlus.w("USB 卷已就绪: $newPath")
                // Hands the found path to the same stable-mount wait used by mount callbacks.
                waitStableMountedStorage(newPath)
            } else {
                LogPlus.w("USB 8s 内未挂载成功，放弃等待")
            }
        }
    }

    /**
     * 取消与可移除存储相关的等待/扫描任务，并清空待安装的升级提示。
     */
    private fun cancelRemovableUpdateWork() {
        // Each job is cancelled and nulled, then any pending update prompt is cleared, because it
        // may point to the removed media.
        usbVolumeWaitJob?.cancel()
        usbVolumeWaitJob = null
        stableStorageMountJob?.cancel()
        stableStorageMountJob = null
        apkUpdateJob?.cancel()
        apkUpdateJob = null
        viewState = viewState.copy(pendingUpdate = null)
    }
    // ==================== 控制命令 ====================
    fun switchCruise() {
        // On-screen buttons send gamepad key codes, so touch and physical controller share one
        // handling path in the manager.
        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_R2)
    }

    fun stopCrawlerMove() {
        gamepadManager.stopCrawlerMove()
    }

    fun setCranePosition(percent: Int) {
        // The normalized value is sent to the crawler crane and logged with the call's result.
        val clamped = normalizeCranePosition(percent)
        val result = cctvUtil.setCrawlerCranePosition(clamped)
        LogPlus.w("升降机置位 $clamped% ==> $result")
    }
    fun notifyStreamHeartbeat(){
        // The one-slot buffer with DROP_OLDEST means tryEmit never fails or suspends, and any
        // heartbeat resets the watchdog debounce.
        _streamHeartbeat.tryEmit(Unit)
    }
    /**
     * Marks playback started, then syncs digital zoom from config only if the user never operated
     * the switch.
     */
    fun onFrontVideoDisplayed() {
        setPlayEvent(true)
        viewModelScope.launch(Dispatchers.IO) {
            val config = configManager.configFlow.first()
            // 用户已手动操作过开关时不覆盖，这里只处理"从未调整过"的初始同步场景
            if (!config.isDoubleZoomOperated) {
                val result = FrontCameraUtil.getInstance().setDigitalZoom(config.isDoublZoom)
                LogPlus.w("数字变倍开关尚未手动操作，播放成功后同步：enabled=${config.isDoublZoom}, result=$result")
            }
        }
    }
    /**
     * playing defaults to false, so a call with no arguments marks the stream stopped and keeps
     * the recording and fps fields.
     */
    fun setPlayEvent(playing: Boolean = false, pauseRecord: Boolean = viewState.pauseRecord, fps: Int = viewState.fps) {
        viewState = viewState.copy(
            playing = playing,
            pauseRecord = pauseRecord,
            fps = if (fps == viewState.fps) fps else fps
        )
    }
    fun setRecordEvent(recorded: Boolean = false) {
        viewState = viewState.copy(isRecoded = recorded)
    }
    fun updateLastPicturePath(path: String?) {
        viewState = viewState.copy(lastPicturePath = path)
    }
    fun takePicture() {
        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_B)
    }
    fun takeVideo() {
        // The timer is reset before the record key is sent so the new recording counts from zero.
        viewState = viewState.copy(recordTime = 0L)
        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_X)
    }
    fun showBackEvent() {
        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_L1)
    }
    fun fullScreenEvent() {
        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_R1)
    }

    fun cameraReset() {
        LogPlus.w("我来====>中心运动")
        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_1)
    }
    fun setScreenRate(rate: Float) {
        viewState = viewState.copy(screenRate = rate)
    }
    fun setBackScale(scale: Float) {
        viewState = viewState.copy(scaleBack = scale)
    }
    fun setBackOffset(offset: Offset) {
        viewState = viewState.copy(offsetBack = offset)
    }
    fun toggleSwap() {
        viewState = viewState.copy(swapped = !viewState.swapped)
    }
    fun zoomEvent(state: Int = 0) {
        // Zoom travels as a hat-joystick event whose vertical axis carries state; 0 is passed when
        // no argument is given.
        gamepadManager.sendHatJoystickEvents(GenericEvent(0f, state.toFloat()))
    }

    /**
     * Pre-increment, so the first token is 1; tokens tie a measurement capture to its result in
     * switchTakePhotoType and showWaterLevel.
     */
    fun nextMeasureCaptureToken(): Int {
        measureCaptureTokenSeed++
        return measureCaptureTokenSeed
    }
    fun switchTakePhotoType(type: Int, token: Int = 0) {
        viewState = viewState.copy(
            takePhotoType = type,
            takePhotoToken = token
        )
    }
    fun showWaterLevel(bmp: Bitmap?, token: Int = 0) {
        // Clearing the bitmap also zeroes its token, so a stale token cannot match a later
        // capture.
        viewState = viewState.copy(
            waterBmp = bmp,
            waterBmpToken = if (bmp == null) 0 else token
        )
    }
    fun leftJoystickEvents(event: GenericEvent) { gamepadManager.sendLeftJoystickEvents(event) }
    fun rightJoystickEvents(event: GenericEvent) { gamepadManager.sendRightJoystickEvents(event) }

    fun onBtnTouchEvent(keycode: Int, action: Int) {
        gamepadManager.sendKeyEvent(keycode, action)
    }

    // 获取控制权
    fun obtainControlPermissions(){
        // With full control already held, no request is sent and only the pending-release check
        // runs.
        if (cctvViewState.allControl()) {
            onCablePermissionAcquired()
            return
        }
        gamepadManager.obtainControlPermissions()
        // Control is checked right after the request; if it is granted later instead, the
        // cable-control monitor calls onCablePermissionAcquired.
        if (cctvViewState.cableControl()) {
            onCablePermissionAcquired()
        }
    }

    // ==================== 设置分辨率通知 ====================
    fun savaSurfaceSize(size: IntSize){
        // Skips the write when the stored size already matches, avoiding a config update on every
        // layout pass.
        if (configManager.currConfig.surfaceSize.first == size.width &&
            configManager.currConfig.surfaceSize.second == size.height
        ) return
        viewModelScope.launch {
            configManager.updateConfig {
                copy(surfaceSize = size.width to size.height)
            }
        }
    }


    /** 录制视频开始后入库 MediaEntity，并启动遥测记录 */
    fun saveVideoMedia() {
        // Needs an active inspection and a videoPath, otherwise nothing is stored; the new media
        // id links the telemetry rows.
        viewModelScope.launch(Dispatchers.IO) {
            val inspection = dBao.queryInspectionIsActive(true) ?: return@launch
            val videoPath = viewState.videoPath ?: return@launch
            val mediaId = dBao.insertMedia(
                MediaEntity(inspectionId = inspection.id, path = videoPath, type = MediaType.VIDEO)
            )
            // 启动遥测记录并关联录制进度
            telemetryRecorder.start(
                mediaId = mediaId,
                inspectionId = inspection.id,
                recordTimeProvider = { viewState.recordTime }
            )
        }
    }

    /** 停止录制时结束遥测记录并导出 CSV（同步读取 path，避免时序导致 videoPath 已被清空） */
    fun stopTelemetryRecording() {
        // The path is read on the caller's thread before launching, so later clearing of videoPath
        // cannot affect this export.
        val path = viewState.videoPath
        viewModelScope.launch(Dispatchers.IO) {
            telemetryRecorder.stop()
            if (path != null) {
                val media = dBao.queryVideoMediaEntity(path)
                if (media != null) {
                    // CSV export runs only after the recorder stops and a video row exists for the
                    // path.
                    telemetryCsvExporter.exportForMedia(media.id, path)
                }
            }
        }
    }

    /** 当前电缆距离（mm） */
    fun currentCableDistanceMm(): Float = cctvViewState.cableDistance

    /** 保存录制期间每帧对应的放线距离 */
    fun saveFramePayouts(payoutsMm: FloatArray) {
        // Empty arrays and a missing videoPath are dropped before any database work.
        if (payoutsMm.isEmpty()) return
        val videoPath = viewState.videoPath ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val media = dBao.queryVideoMediaEntity(videoPath)
            // Without a media row for the path the frames are logged and discarded, since no
            // mediaId is available.
            if (media == null) {
                LogPlus.w("FramePayout: 未找到 mediaId path=$videoPath，丢弃 ${payoutsMm.size} 帧")
                return@launch
            }
            dBao.insertFramePayout(
                FramePayoutEntity(
                    mediaId = media.id,
                    inspectionId = media.inspectionId,
                    payoutsMm = payoutsMm,
                    frameCount = payoutsMm.size
                )
            )
            LogPlus.w("FramePayout: 落库 ${payoutsMm.size} 帧 mediaId=${media.id}")
        }
    }

    /** 导出指定视频的遥测 CSV */
    fun exportTelemetryCsv(mediaId: Long, videoPath: String) {
        viewModelScope.launch(Dispatchers.IO) {
            telemetryCsvExporter.exportForMedia(mediaId, videoPath)
        }
    }

    fun showPhotoPreview(path: String) {
        viewState = viewState.copy(photoPreviewPath = path)
    }

    /**
     * Closes the preview only if it still shows this path, so a late dismiss cannot close a newer
     * preview.
     */
    fun dismissPhotoPreview(path: String) {
        if (viewState.photoPreviewPath == path) {
            viewState = viewState.copy(photoPreviewPath = null)
        }
    }

    /**
     * Inserts the edited image under the active inspection, linked to the video matched by
     * originalPath, then updates lastPicturePath on the caller's context.
     */
    suspend fun registerEditedPhoto(originalPath: String?, path: String?) {
        withContext(Dispatchers.IO) {
            val editedPath = path ?: return@withContext
            val inspection = dBao.queryInspectionIsActive(true) ?: return@withContext
            val videoEntity = originalPath?.let { dBao.queryVideoMediaEntity(it) }
            dBao.insertMedia(
                MediaEntity(
                    inspectionId = inspection.id,
                    path = editedPath,
                    type = MediaType.IMAGE,
                    parentId = videoEntity?.id,
                )
            )
        }
        // Runs even when nothing was inserted, so a null path clears lastPicturePath.
        updateLastPicturePath(path)
    }

    fun savePhotoMedia(path: String) {
        // The photo is linked to the video matched by the current videoPath as parent, and is
        // stored only when an inspection is active.
        viewModelScope.launch(Dispatchers.IO) {
            val inspection = dBao.queryInspectionIsActive(true)
            val videoMedia = dBao.queryVideoMediaEntity(viewState.videoPath ?: "")
            if (inspection != null) {
                dBao.insertMedia(
                    MediaEntity(inspectionId = inspection.id, path = path, type = MediaType.IMAGE, parentId = videoMedia?.id)
                )
            }
        }
    }

    fun switchDescription(copy: AppConfig) {
        viewModelScope.launch {
            configManager.updateConfig(copy)
        }
    }

    /** 急停弹窗流转状态 */
    private enum class EmergencyFlowState {
        /** 无急停上下文 */
        IDLE,
        /** emergencyState 0→1，急停已按下 */
        PHYSICAL_PRESSED,
        /** emergencyState 1→0，急停已松开，等待复位 */
        RELEASE_PENDING,
    }

    /**
     * 将累计的使用时长与距离写入数据库。
     * 由 startTimer 每 60 次 tick 调用，或收到 usageUpdateEvent 时调用。
     */
    fun flushComponentUsage(isReset: Boolean = false) {
        // Snapshot-and-reset inside the lock, after a final accumulate, so time since the last
        // tick is included and no millisecond is counted twice.
        val
            (cableMs, crawlerMs, ptzMs) = synchronized(usageLock) {
            accumulateUsageDuration()
            val c = cableDurationAccumMs
            cableDurationAccumMs = 0L
            val cr = crawlerDurationAccumMs
            crawlerDurationAccumMs = 0L
            val p = ptzDurationAccumMs
            ptzDurationAccumMs = 0L
            Triple(c, cr, p)
        }
        // Distances are consumed from the event manager, and isReset also resets its cable
        // distance baseline.
        val cableMm = cctvManager.consumeCableDistanceMm()
        val crawlerMm = cctvManager.consumeCrawlerDistanceMm()
        if (isReset) cctvManager.resetCableDistanceBaseline()
        // When every total is zero the database is not touched.
        if (cableMs <= 0L && crawlerMs <= 0L && ptzMs <= 0L && cableMm <= 0L && crawlerMm <= 0L) return

        viewModelScope.launch(Dispatchers.IO) {
            // Example: wifi name ROBOT-01 and firmware V1.2.3 give the cable serial ROBOT01123.
            val wifiName = configManager.currConfig.wifiName.replace("-", "").replace("_", "")
            val code = cctvViewState.cableFirwareVersion
            val cable = (code.ifEmpty { "CABLE_DEFAULT" }).replace("V", "").replace(".", "")
            val cableSerialNumber = wifiName + cable
            if (cableMs > 0L || cableMm > 0L) dBao.updateUsage(cableSerialNumber, 0, cableMs,cableMm)

            // The crawler uid is the serial, falling back to a fixed default when empty.
            val crawlerSerialNumber = cctvViewState.crawlerUid.takeIf { it.isNotEmpty() } ?: "CRAWLER_DEFAULT"
            if (crawlerMs > 0L || crawlerMm > 0L) dBao.updateUsage(crawlerSerialNumber, 1, crawlerMs,crawlerMm)

            // The configured camera serial wins; otherwise the stripped PTZ firmware version plus
            // cameraType forms the serial.
            val ptzSerialNumber =  configManager.currConfig.cameraSerial.takeIf { it.isNotEmpty() }?:
                        "${cctvViewState.ptzFirwareVersion.ifEmpty { "PTZ_DEFAULT" }.replace("V", "").replace(".", "")}${configManager.currConfig.cameraType}"
            // The PTZ record gets duration only, with distance 0.
            if (ptzMs > 0L) dBao.updateUsage(ptzSerialNumber, 2, ptzMs,0L)
        }
    }

    /** 由 1s ticker 调用。视频播放中累加云台时长，连接中累加电缆/履带时长。 */
    private fun accumulateUsageDuration() {
        // Called by both the ticker and flushComponentUsage; sharing lastUsageTickElapsed under
        // the lock stops overlapping spans from being counted twice.
        synchronized(usageLock) {
            val now = SystemClock.elapsedRealtime()
            val delta = now - lastUsageTickElapsed
            lastUsageTickElapsed = now
            // A zero or negative delta adds nothing; example: ticks at 1000 and 2005 ms add 1005
            // to each component active at that moment.
            if (delta <= 0L) return
            if (cctvViewState.cableConnected) cableDurationAccumMs += delta
            if (cctvViewState.crawlerConnected) crawlerDurationAccumMs += delta
            if (viewState.playing) ptzDurationAccumMs += delta
        }
    }

    fun release() {
    }
}
