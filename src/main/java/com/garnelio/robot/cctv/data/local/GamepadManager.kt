/*
 * Turns gamepad input and main-screen buttons into commands for the crawler, PTZ head, crane, drum
 * and front camera. Stick motion goes into two SharedFlows that processJoystickEvent consumes.
 * Left-stick actions become PTZ moves. Right-stick actions pass through JoystickEventFilter and
 * RightMoveHandler before they drive the crawler. Held keys go through sendKeyEvent, presses
 * through sendKeyEvents, and many device calls are launched on an IO coroutine scope. Screen state
 * is read and written only through the lambdas the screen installs, so updates before
 * setStateProvider and setUpdateState do nothing. register and unregister keep isGamepadConnected
 * current.
 */
package com.garnelio.robot.cctv.data.local

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.alratia.cctvsdk.CctvFirmwareUtil
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.ui.screens.main.LitePacket
import com.garnelio.robot.cctv.ui.screens.main.MainState
import com.garnelio.robot.cctv.ui.screens.main.MainViewEvent
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Turns gamepad input and the main screen's controls into crawler, PTZ, crane, drum and camera
 * commands. Left stick: PTZ head; right stick: crawler drive; hat: zoom (y) and front light (x).
 */
class GamepadManager(
    private val context: Context,
    val configManager: ConfigManager,
    val cctvManager: CctvEventManager,
) {
    val cctvUtil: CctvUtil = CctvUtil.getInstance()
    /**
     * SupervisorJob keeps one failing launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var provider: (() -> MainState)? = null
    val stateProvider: (() -> MainState)? get() = provider
    var stateUpdater: ((MainState) -> Unit)? = null
    private var eventUpdater: ((MainViewEvent) -> Unit)? = null

    /**
     * tryEmit never suspends. With no collector the event is dropped, and once 64 events are
     * waiting for a slow collector, further events are dropped too.
     */
    private val _leftEvents = MutableSharedFlow<GenericEvent>(extraBufferCapacity = 64)
    val leftEvents: SharedFlow<GenericEvent> = _leftEvents.asSharedFlow()
    private val _rightEvents = MutableSharedFlow<GenericEvent>(extraBufferCapacity = 64)
    val rightEvents: SharedFlow<GenericEvent> = _rightEvents.asSharedFlow()
    private val _centerPressed = MutableStateFlow(false)
    val centerPressed: StateFlow<Boolean> = _centerPressed.asStateFlow()
    private val _rightCenterPressed = MutableStateFlow(false)
    val rightCenterPressed: StateFlow<Boolean> = _rightCenterPressed.asStateFlow()
    private val _isGamepadConnected = MutableStateFlow(false)
    val isGamepadConnected: StateFlow<Boolean> = _isGamepadConnected.asStateFlow()

    // Cruise and retract-stop state, used by RightMoveHandler and JoystickEventCollector.
    var hasCruise = false
    var lastCruiseEvent: GenericEvent? = null
    var absDisWasAboveRetractStop = true
    var allowRetractToast = true
    var ptzStopAutoFocusJob: Job? = null

    // Manual focus: a newer press bumps the serial, so older delayed starts give up.
    @Volatile
    var manualFocusSerial = 0
    var manualFocusStarted = false
    private var manualFocusJob: Job? = null

    private var joystickJob: Job? = null
    /**
     * The last hat state sent. joystickEmit forwards only changes, and sendHatJoystickEvents uses
     * it to see a release that follows a zoom.
     */
    private var lastHat = GenericEvent()

    fun setStateProvider(provider: () -> MainState) { this.provider = provider }
    fun setUpdateState(updater: (MainState) -> Unit) { stateUpdater = updater }
    fun setUpdateEvents(updater: (MainViewEvent) -> Unit) { eventUpdater = updater }

    /**
     * Does nothing unless both the provider and the updater are set. The transform works on a
     * fresh snapshot each time.
     */
    private fun updateState(transform: MainState.() -> MainState) {
        stateProvider?.invoke()?.let { stateUpdater?.invoke(it.transform()) }
    }

    // ==================== gamepad connection ====================
    private val inputManager get() = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    /**
     * Any add, removal or change of any input device recomputes the whole connection flag.
     */
    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshGamepads()
        override fun onInputDeviceRemoved(deviceId: Int) = refreshGamepads()
        override fun onInputDeviceChanged(deviceId: Int) = refreshGamepads()
    }

    private fun refreshGamepads() {
        // True if any device's sources contain every bit of SOURCE_GAMEPAD. A device that has
        // vanished counts as having sources 0.
        _isGamepadConnected.value = InputDevice.getDeviceIds().any {
            val sources = InputDevice.getDevice(it)?.sources ?: 0
            sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
        }
    }

    fun register() {
        // Callbacks arrive on the main looper. refreshGamepads runs once right away so the flag is
        // correct before the first device change.
        inputManager.registerInputDeviceListener(deviceListener, Handler(Looper.getMainLooper()))
        refreshGamepads()
    }

    fun unregister() {
        inputManager.unregisterInputDeviceListener(deviceListener)
    }

    // ==================== input ====================
    fun joystickEmit(event: MotionEvent) {
        // Android's y axes point down; GenericEvent's up is +y.
        sendLeftJoystickEvents(GenericEvent(event.getAxisValue(MotionEvent.AXIS_X), -event.getAxisValue(MotionEvent.AXIS_Y)))
        // The right stick is read from the Z and RZ axes, with y flipped the same way.
        sendRightJoystickEvents(GenericEvent(event.getAxisValue(MotionEvent.AXIS_Z), -event.getAxisValue(MotionEvent.AXIS_RZ)))
        val hat = GenericEvent(event.getAxisValue(MotionEvent.AXIS_HAT_X), -event.getAxisValue(MotionEvent.AXIS_HAT_Y))
        // Only changes of the hat reach sendHatJoystickEvents, so other stick motion does not
        // resend zoom or light commands.
        if (hat != lastHat) sendHatJoystickEvents(hat)
    }

    fun keyEventEmit(event: KeyEvent) {
        // Auto-repeat downs are ignored, so a held key gives one down and one up.
        if (event.repeatCount == 0) sendKeyEvent(event.keyCode, event.action)
    }

    fun sendLeftJoystickEvents(event: GenericEvent) { _leftEvents.tryEmit(event) }

    fun sendRightJoystickEvents(event: GenericEvent) { _rightEvents.tryEmit(event) }

    /** y: zoom in (+) / out (-) / stop (0); x: front light up (+) / down (-). */
    fun sendHatJoystickEvents(event: GenericEvent) {
        // A zoom command is also sent when y returns to 0 after a zoom. For example, y 1 then y 0
        // sends state 1 and then state 0. A change of x alone sends no zoom command.
        val zoomed = event.y != 0f || lastHat.y != 0f
        lastHat = event
        scope.launch {
            if (zoomed) {
                // Positive y gives state 1, negative y gives 2, and 0 gives 0.
                FrontCameraUtil.instance.zoomControl(if (event.y > 0) 1 else if (event.y < 0) 2 else 0)
                // The main screen's zoom bar shows the camera's ratio ("3.0"); "" where a camera can't tell.
                FrontCameraUtil.instance.getZoomRation().toFloatOrNull()?.let { updateState { copy(zoom = it) } }
            }
            if (event.x != 0f) {
                // Each hat x step moves the front light by one within 0..10. At 10, another up
                // press keeps 10 but still saves and sends it.
                val light = (configManager.currConfig.frontLight + if (event.x > 0) 1 else -1).coerceIn(0, 10)
                configManager.updateConfig { it.copy(frontLight = light) }
                // Sends the new light level to the PTZ head with action 0.
                sendPtz(0, light)
            }
        }
    }

    /** Starts the stick pipelines; a second call restarts them. */
    fun processJoystickEvent() {
        // Cancelling the old job also cancels both collectors launched inside it, so only one pair
        // of pipelines is ever running.
        joystickJob?.cancel()
        // A shared holder. The onEach below stores the last non-zero right action in it, and
        // RightMoveHandler receives the same holder.
        val latestRightMoveEvent = Ref.ObjectRef<GenericEvent?>()
        val rightMoveHandler = RightMoveHandler(latestRightMoveEvent, this)
        joystickJob = scope.launch {
            // Only changes of action pass, so a stick held in one direction sends one PTZ command.
            leftEvents.distinctUntilChanged { a, b -> a.action == b.action }
                .onEach {
                    sendPtz(it.action)
                    // When the stick is released (action 0) and the setting is on, a one-push
                    // focus follows one second later.
                    if (it.action == 0 && configManager.currConfig.ptzMoveAutoFocused) scheduleStopAutoFocus()
                }
                .launchIn(this)
            // Right actions are deduplicated, then filtered, then mapped by RightMoveHandler with
            // the current config.
            JoystickEventFilter(rightEvents.distinctUntilChanged { a, b -> a.action == b.action }, this@GamepadManager)
                .map { rightMoveHandler(passThroughGenericEvent(it, configManager.currConfig), it) }
                .onEach {
                    // A zero result sends nothing here and leaves the stored latest event as it
                    // was.
                    if (it.action != 0) {
                        latestRightMoveEvent.element = it
                        crawlerMoveEvent(it)
                    }
                }
                .launchIn(this)
        }
    }

    /** A press of a gamepad key, from the pad or from a screen button. */
    fun sendKeyEvents(code: Int) {
        when (code) {
            KeyEvent.KEYCODE_BUTTON_B -> takePhoto(0)
            // While recording, it sends null. Otherwise it sends a freshly created path.
            KeyEvent.KEYCODE_BUTTON_X -> eventUpdater?.invoke(
                MainViewEvent.RecordVideo(if (isRecord()) null else true.createPath().absolutePath)
            )
            KeyEvent.KEYCODE_BUTTON_L1 -> updateState { copy(isShowBack = !isShowBack) }
            KeyEvent.KEYCODE_BUTTON_R1 -> updateState { copy(fullScreened = !fullScreened) }
            KeyEvent.KEYCODE_BUTTON_R2 -> {
                // Stops the crawler only when cruise is being switched off while a cruise is
                // active. Then it flips the flag either way.
                val cruised = stateProvider?.invoke()?.cruised == true
                if (cruised && hasCruise) stopCrawlerMove()
                updateState { copy(cruised = !cruised) }
            }
            // Also triggered when the left stick is pressed.
            KeyEvent.KEYCODE_BUTTON_1 -> scope.launch { cctvUtil.setPtzMoveToAngle(0, 0) }
            KeyEvent.KEYCODE_F1 -> rotateHead(90)
            KeyEvent.KEYCODE_F2 -> rotateHead(0)
            KeyEvent.KEYCODE_F3 -> rotateHead(270)
            // The new focus mode is sent to the camera first and saved afterwards.
            KeyEvent.KEYCODE_F11 -> scope.launch {
                val auto = !configManager.currConfig.isFocusAuto
                FrontCameraUtil.instance.setFocuseModel(auto)
                configManager.updateConfig { it.copy(isFocusAuto = auto) }
            }
        }
    }

    /** A key held down (action KeyEvent.ACTION_DOWN) or let go (ACTION_UP). */
    fun sendKeyEvent(code: Int, action: Int) {
        val down = action == KeyEvent.ACTION_DOWN
        when (code) {
            // While held, the crane gets the pressed key's code. On release of any crane key, it
            // gets the idle code.
            LitePacket.SYS_D_CAM_VERT_INC, LitePacket.SYS_D_CAM_VERT_DEC, LitePacket.SYS_D_CAM_VERT_IDL ->
                scope.launch { cctvUtil.setCrawlerCrane(if (down) code else LitePacket.SYS_D_CAM_VERT_IDL) }
            // These keys need both down and up events, so they do not go through sendKeyEvents.
            KeyEvent.KEYCODE_F10, KeyEvent.KEYCODE_F12 -> manualFocus(code, down)
            KeyEvent.KEYCODE_BUTTON_THUMBL -> {
                _centerPressed.value = down
                if (down) sendKeyEvents(KeyEvent.KEYCODE_BUTTON_1)
            }
            KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                _rightCenterPressed.value = down
                // Pressing the right stick stops the crawler and clears any cruise.
                if (down) stopCrawlerMove()
            }
            else -> if (down) sendKeyEvents(code)
        }
    }

    private fun rotateHead(roll: Int) {
        // Keeps the current pitch from the view state and changes only the roll.
        scope.launch { cctvUtil.setPtzMoveToAngle(cctvManager.viewState.ptzPitchAngle.toInt(), roll) }
    }

    private fun manualFocus(code: Int, down: Boolean) {
        // Every press or release bumps the serial and cancels the pending job. A delayed start
        // that has gone stale then fails the check in startManualFocusCommand.
        val serial = ++manualFocusSerial
        manualFocusJob?.cancel()
        if (down) {
            manualFocusStarted = false
            manualFocusJob = scope.launch { delayedManualFocusStart(serial, this@GamepadManager, code) }
        } else if (manualFocusStarted) {
            // A continuous move had already started, so the release stops it.
            stopManualFocusCommand()
        } else {
            // A short tap moves the focus by one 120 ms pulse.
            manualFocusJob = scope.launch { timedManualFocus(0, serial, this@GamepadManager, code) }
        }
    }

    fun startManualFocusCommand(focusActionId: Int, requestSerial: Int): Boolean {
        // A newer press or release has changed the serial, so this request sends nothing and
        // reports false.
        if (requestSerial != manualFocusSerial) return false
        // F10 moves focus in direction 1 and any other code in direction 2. A reply of -1 from the
        // camera counts as failure.
        return FrontCameraUtil.instance.focuseControl(if (focusActionId == KeyEvent.KEYCODE_F10) 1 else 2) != -1
    }

    fun stopManualFocusCommand() {
        manualFocusStarted = false
        FrontCameraUtil.instance.focuseControl(0)
    }

    fun scheduleStopAutoFocus() {
        // Each stop restarts the one-second wait, so a quick series of stops triggers the focus
        // only once.
        ptzStopAutoFocusJob?.cancel()
        ptzStopAutoFocusJob = scope.launch {
            delay(1000)
            FrontCameraUtil.instance.focusOnePushTrigger()
        }
    }

    // ==================== crawler / PTZ ====================
    private fun sendPtz(action: Int, light: Int = configManager.currConfig.frontLight) =
        cctvUtil.setPtzMove(action, configManager.currConfig.speed, light, false, cctvManager.viewState.laserState == 1)

    fun crawlerMoveEvent(event: GenericEvent) {
        // Marks the crawler as moving before the move command is sent.
        cctvManager.crawlerMoving = true
        cctvUtil.setCrawlerMove(event.action, configManager.currConfig.speed)
    }

    fun stopCrawlerMove() {
        // Clears the cruise state, then sends action 0 at the configured speed.
        hasCruise = false
        lastCruiseEvent = null
        cctvManager.crawlerMoving = false
        cctvUtil.setCrawlerMove(0, configManager.currConfig.speed)
    }

    fun toggleLaserSwitch() {
        scope.launch {
            // Sends a stop action carrying the opposite of the current laser state.
            cctvUtil.setPtzMove(0, configManager.currConfig.speed, configManager.currConfig.frontLight, false,
                cctvManager.viewState.laserState != 1)
        }
    }

    /** Takes control of the crawler and of the drum. */
    fun obtainControlPermissions() {
        cctvUtil.setCloudPoty(true)
        cctvUtil.setDraw(true, false)
    }

    /**
     * isStillPressed defaults to always true and onResult to doing nothing. The action runs on the
     * IO scope.
     */
    fun emergencyStop(isClose: Boolean, isStillPressed: () -> Boolean = { true }, onResult: (Boolean) -> Unit = {}) {
        scope.launch { EmergencyStopAction(isStillPressed, onResult, this@GamepadManager, isClose)() }
    }

    fun resetCalibration() {
        scope.launch {
            // Both calibrations are set to 0, 0, one after the other in the same coroutine.
            CctvFirmwareUtil.getInstance().setCrawlerPtzCalibration(0, 0)
            CctvFirmwareUtil.getInstance().setLiftCraneCalibration(0, 0)
        }
    }

    // ==================== drum (-1 = not connected) ====================
    fun setCableWire(action: Int, speed: Int): Int = cctvUtil.setCableWire(action, speed)
    fun setCableTorque(torque: Int): Int = cctvUtil.setCableTorque(torque)
    fun setCableAuto(auto: Boolean): Int = cctvUtil.setCableAuto(auto)
    fun setCrawlerClutch(state: Int): Int = cctvUtil.setCrawlerClutch(state)

    // ==================== camera / main screen ====================
    fun takePhoto(type: Int, token: Int = 0) {
        // Only forwards to the screen. Before setUpdateEvents is called, nothing happens.
        eventUpdater?.invoke(MainViewEvent.TakePhoto(type, token))
    }

    fun goToRecordEvent() {
        eventUpdater?.invoke(MainViewEvent.GoRecordEvent)
    }

    /**
     * Both read the current snapshot and give false when no provider is set.
     */
    fun isPlaying(): Boolean = stateProvider?.invoke()?.playing == true
    fun isRecord(): Boolean = stateProvider?.invoke()?.isRecoded == true

    fun getCurrentOpticalZoomMax(): Int = FrontCameraUtil.instance.getMaxZoom()
}
