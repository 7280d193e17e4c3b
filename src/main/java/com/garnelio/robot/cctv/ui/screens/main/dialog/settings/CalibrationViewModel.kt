/*
 * Backs the calibration settings screen by polling the camera's optical zoom limit into a
 * StateFlow, editing the PTZ speed-match list in the app config, and sending calibration and crane
 * commands to the CCTV firmware on the IO dispatcher. Hold buttons send their position code on
 * press and 0 on release. Calibration results are toasted through calibrationResultMessage, and
 * for hold buttons only on press. The zoom poll runs until stopZoomWatch is called.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alratia.cctvsdk.CctvFirmwareUtil
import com.alratia.cctvsdk.CctvUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.DEFAULT_PTZ_SPEED_MATCH
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.data.model.PtzSpeedPoint
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel

private const val CRANE_STOP = 0
private const val PTZ_SPEED = 1.0f
private const val PTZ_SPEED_MAX100_MIN = 0
private const val PTZ_SPEED_MAX100_MAX = 100
private const val CALIB_POS_NONE = 0
private const val CALIB_MODE_OFF = 0
private const val CALIB_MODE_ON = 1
/**
 * Delay between zoom-limit polls, so a camera change shows up within about half a second.
 */
private val ZOOM_POLL_INTERVAL = 500.toDuration(DurationUnit.MILLISECONDS)

/**
 * Maps a firmware calibration return code to a localized message; -5 and 255 share the unsupported
 * text, and any other unknown code is formatted into the fallback string, e.g. 7 yields the
 * unknown-error text with 7.
 */
internal fun calibrationResultMessage(code: Int): String = when (code) {
    -1 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_disconnected)
    -2 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_not_init)
    -3 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_invalid)
    -4 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_busy)
    -5, 255 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_unsupported)
    0 -> GarnelioApp.getInstance().resources.getString(R.string.calib_result_success)
    else -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_unknown, code)
}

/**
 * Koin builds this ViewModel and injects the gamepad, config and CCTV event managers.
 */
@KoinViewModel
class CalibrationViewModel(
    private val gamepadManager: GamepadManager,
    private val configManager: ConfigManager,
    private val cctvManager: CctvEventManager,
    ) : ViewModel() {

    /** 当前应用配置（云台速度匹配数据等） */
    val config: StateFlow<AppConfig> = configManager.configState

    /** 设备上报的 CCTV 状态 */
    val cctvViewState: CctvViewState get() = cctvManager.viewState

    /**
     * Starts at 1 so observers see a valid limit before the first poll.
     */
    private val _opticalZoomMax = MutableStateFlow(1)
    /** 当前相机光学变焦上限（最小为 1），由轮询更新 */
    val opticalZoomMax: StateFlow<Int> = _opticalZoomMax.asStateFlow()

    /**
     * The running zoom poll, kept so stopZoomWatch can cancel it and startZoomWatch can skip
     * launching a second one.
     */
    private var zoomJob: Job? = null

    fun startZoomWatch() {
        if (zoomJob?.isActive == true) return
        zoomJob = viewModelScope.launch {
            while (isActive) {
                // Values below 1 are clamped, e.g. 0 becomes 1, so the flow never reports a limit
                // under 1x.
                _opticalZoomMax.value = gamepadManager.getCurrentOpticalZoomMax().coerceAtLeast(1)
                delay(ZOOM_POLL_INTERVAL)
            }
        }
    }

    fun stopZoomWatch() {
        zoomJob?.cancel()
        zoomJob = null
    }

    /** 保存（或覆盖）某一档变倍的速度匹配映射点：相同倍数覆盖、列表按倍数排序；速度须在 0..100 内。 */
    fun savePtzSpeedPoint(zoom: Int, pitch: Int?, roll: Int?) {
        // Null or out-of-range speeds, e.g. pitch 101, show the invalid-input toast and leave the
        // config untouched.
        if (pitch == null || roll == null ||
            pitch !in 0..100 || roll !in 0..100
        ) {
            R.string.calib_err_invalid.toast()
            return
        }
        viewModelScope.launch {
            configManager.updateConfig {
                // Drops any point with the same zoom before appending, so saving 2x twice keeps
                // one 2x point; sorting keeps the list in ascending zoom order.
                val newMap = (ptzSpeedMatch.filterNot { it.zoom == zoom } +
                    PtzSpeedPoint(zoom, pitch, roll)).sortedBy { it.zoom }
                copy(ptzSpeedMatch = newMap)
            }
            LogPlus.w("云台速度匹配: 保存 ${zoom}x -> 俯仰=$pitch, 横滚=$roll")
        }
    }

    fun removePtzSpeedPoint(point: PtzSpeedPoint) {
        viewModelScope.launch {
            // Points match on zoom alone, so the argument's other fields are not compared.
            configManager.updateConfig { copy(ptzSpeedMatch = ptzSpeedMatch.filterNot { it.zoom == point.zoom }) }
        }
    }

    fun restoreDefaultPtzSpeedMatch() {
        viewModelScope.launch {
            // Replaces the whole list, discarding every saved point.
            configManager.updateConfig { copy(ptzSpeedMatch = DEFAULT_PTZ_SPEED_MATCH) }
            LogPlus.w("云台速度匹配: 已恢复默认值")
        }
    }

    // ─── 进入标定模式 ──────────────────────────────────────────────────────────

    /** 进入标定模式：云台与升降架同时切换为标定状态。 */
    fun enterCalibrationMode() {
        // Firmware calls run on the IO dispatcher, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // Both units are switched in sequence and their results are only logged, so a failure
            // here shows no toast.
            val ptzRet = CctvFirmwareUtil.getInstance().setCrawlerPtzCalibration(1, 0)
            val liftRet = CctvFirmwareUtil.getInstance().setLiftCraneCalibration(1, 0)
            LogPlus.w("进入标定模式: ptz=$ptzRet, lift=$liftRet")
        }
    }

    // ─── 爬虫云台标定（按下下发 pos；释放下发 0）──────────────────────────────

    fun ptzCalibration(pos: PtzCalibrationPos, pressed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Press sends the position code and release sends 0, both with a first argument of 1;
            // only the press result is toasted, so release failures appear only in the log.
            val ret = CctvFirmwareUtil.getInstance().setCrawlerPtzCalibration(
                1, if (pressed) pos.code else 0
            )
            LogPlus.w("云台标定: pos=${pos.code}, pressed=$pressed, ret=$ret")
            if (pressed) calibrationResultMessage(ret).toast()
        }
    }

    // ─── 升降架标定（按下下发 pos；释放下发 0）────────────────────────

    fun liftCalibration(pos: LiftCalibrationPos, pressed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Follows the same press and release protocol as ptzCalibration, but targets the lift
            // crane.
            val ret = CctvFirmwareUtil.getInstance().setLiftCraneCalibration(
                1, if (pressed) pos.code else 0
            )
            LogPlus.w("升降架标定: pos=${pos.code}, pressed=$pressed, ret=$ret")
            if (pressed) calibrationResultMessage(ret).toast()
        }
    }

    // ─── 缆车标定 ────────────────────────────────────────────────────

    /** 力矩标定：下发力矩值；为空时提示输入无效。 */
    fun cableTorqueCalibration(torque: Int?) {
        if (torque == null) {
            R.string.calib_err_invalid.toast()
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Sends the torque with the Torque action code; every result, including success (0),
            // is toasted.
            val ret = CctvFirmwareUtil.getInstance().setCableTorqueCalibration(torque, CableCalibrationAction.Torque.code)
            LogPlus.w("缆车力矩标定: torque=$torque, ret=$ret")
            calibrationResultMessage(ret).toast()
        }
    }

    /** 抬杆零点标定：下发数值 0。 */
    fun cableLeverZeroCalibration() {
        viewModelScope.launch(Dispatchers.IO) {
            // Reuses the torque call with value 0 and the LeverZero action code.
            val ret = CctvFirmwareUtil.getInstance().setCableTorqueCalibration(0, CableCalibrationAction.LeverZero.code)
            LogPlus.w("缆车抬杆零点标定: ret=$ret")
            calibrationResultMessage(ret).toast()
        }
    }

    // ─── 按住发送动作码，释放发 0 ────

    /** 爬虫架移动：按住发送动作码，松开发 0。 */
    fun craneMove(action: CraneAction, pressed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The firmware result is ignored, so crane moves give no toast.
            CctvUtil.getInstance().setCrawlerCrane(if (pressed) action.code else 0)
        }
    }

    /** 云台方向：以左摇杆事件下发 dx/dy。 */
    fun ptzMove(dx: Float, dy: Float) {
        gamepadManager.sendLeftJoystickEvents(GenericEvent(dx * 1f, dy * 1f))
    }

    /** 复位：左摇杆归零并重置标定状态。 */
    fun reset() {
        gamepadManager.sendLeftJoystickEvents(GenericEvent())
        gamepadManager.resetCalibration()
    }
}
