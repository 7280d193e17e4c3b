/*
 * Keeps the front camera's white-balance and exposure settings in step with the stored AppConfig.
 * Each setter launches on the IO dispatcher, reads the latest stored config, changes one field,
 * sends that field's whole white-balance or exposure group to the camera, then stores the changed
 * config. getCameraConfig goes the other way, reading the camera's current values into the stored
 * config. configState shows the UI the stored config.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alratia.cctvsdk.CameraConfigInfo
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.utils.LogPlus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class CameraConfigViewModel(
    private val configManager: ConfigManager,
    private val cctvManager: CctvEventManager,
) : ViewModel() {
    /**
     * Holds the AppConfig() default until the stored config first emits; WhileSubscribed(3000)
     * keeps collecting for three seconds after the last subscriber leaves, so a short gap does not
     * restart the upstream flow.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(3000), AppConfig())

    /**
     * A nonzero result from getCameraConfig counts as failure: it is logged and the stored config
     * is left unchanged.
     */
    fun getCameraConfig() {
        viewModelScope.launch(Dispatchers.IO) {
            val info = CameraConfigInfo()
            val result = FrontCameraUtil.getInstance().getCameraConfig(info)

            if (result != 0) {
                LogPlus.e("读取相机参数失败==>$result")
                return@launch
            }
            // The stored settings, not configState: before its first emission that holds the
            // AppConfig() default, which the write below would store over them.
            var current = configManager.configFlow.first()
            // A mode of 0 from the camera is read as automatic and any other value as manual,
            // matching the 0/1 mode the setters below send back. The camera's iris value is stored
            // as aperture.
            current = current.copy(
                isWhiteBalanceAutoed = info.wbModel == 0,
                blueGain = info.wbBlue,
                redGain = info.wbRed,
                isExposureAutoed = info.expMode == 0,
                gain = info.gain,
                shutter = info.shutter,
                aperture = info.iris,
            )

            LogPlus.e("摄像头参数:$info")
            configManager.updateConfig(current)
        }
    }

    /**
     * Slider values are scaled by 100 and truncated by toInt, so 0.257 becomes 25.7 and then 25.
     * The red gain goes to the camera unchanged from the stored config, because setWhiteBalance
     * always takes both gains.
     */
    fun blueGainChangle(blueGain: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            current = current.copy(blueGain = (blueGain * 100).toInt())
            // Mode 0 means automatic white balance and 1 means manual, the same mapping
            // getCameraConfig reads back.
            val mode = if (current.isWhiteBalanceAutoed) 0 else 1
            FrontCameraUtil.getInstance()
                .setWhiteBalance(mode, current.blueGain, current.redGain)
            configManager.updateConfig(current)
        }
    }

    fun redGainChangle(redGain: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            current = current.copy(redGain = (redGain * 100).toInt())
            val mode = if (current.isWhiteBalanceAutoed) 0 else 1
            FrontCameraUtil.getInstance()
                .setWhiteBalance(mode, current.blueGain, current.redGain)
            configManager.updateConfig(current)
        }
    }

    /**
     * Only flips the auto flag. The stored gains are sent again, so switching to manual brings
     * back the last saved blue and red values.
     */
    fun setWhiteBalance() {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            current = current.copy(isWhiteBalanceAutoed = !current.isWhiteBalanceAutoed)
            val mode = if (current.isWhiteBalanceAutoed) 0 else 1
            FrontCameraUtil.getInstance()
                .setWhiteBalance(mode, current.blueGain, current.redGain)
            configManager.updateConfig(current)
        }
    }

    /**
     * Aperture, shutter and gain are always sent together with the mode, so each setter reads the
     * other two from the stored config.
     */
    fun apertureChangle(aperture: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            current = current.copy(aperture = (aperture * 100).toInt())
            val mode = if (current.isExposureAutoed) 0 else 1
            FrontCameraUtil.getInstance().setExposureModel(
                mode,
                current.aperture,
                current.shutter,
                current.gain
            )
            configManager.updateConfig(current)
        }
    }

    fun shutterChangle(shutter: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            // Shutter is scaled by 19, not 100, so 0.5 becomes 9.5 and is then truncated to 9.
            current = current.copy(shutter = (shutter * 19).toInt())
            val mode = if (current.isExposureAutoed) 0 else 1
            FrontCameraUtil.getInstance().setExposureModel(
                mode,
                current.aperture,
                current.shutter,
                current.gain
            )
            configManager.updateConfig(current)
        }
    }

    fun gainChangle(gain: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            current = current.copy(gain = (gain * 100).toInt())
            val mode = if (current.isExposureAutoed) 0 else 1
            FrontCameraUtil.getInstance().setExposureModel(
                mode,
                current.aperture,
                current.shutter,
                current.gain
            )
            configManager.updateConfig(current)
        }
    }

    /**
     * Flips the exposure auto flag and sends the stored aperture, shutter and gain along with the
     * new mode.
     */
    fun setExposureModel() {
        viewModelScope.launch(Dispatchers.IO) {
            var current = configManager.configFlow.first()
            current = current.copy(isExposureAutoed = !current.isExposureAutoed)
            val mode = if (current.isExposureAutoed) 0 else 1
            FrontCameraUtil.getInstance().setExposureModel(
                mode,
                current.aperture,
                current.shutter,
                current.gain
            )
            configManager.updateConfig(current)
        }
    }
}
