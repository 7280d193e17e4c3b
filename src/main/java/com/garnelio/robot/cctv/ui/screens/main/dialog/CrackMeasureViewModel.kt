/*
 * Runs crack measurement for the dialog: initMeasure prepares the measuring library off the main
 * thread, startCrackCapture sends a camera command and then asks the gamepad for a photo, and
 * measureCrack and captureLaserPoints feed the config's laser distance into the shared
 * CrackMeasureState. The pending capture is kept in crackCaptureJob so that a new capture or
 * release can cancel it.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alratia.cctvsdk.CctvUtil
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.ui.components.CrackMeasureState
import com.garnelio.robot.cctv.utils.measureLaserDistanceMm
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.cctv.utils.yamlPath
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.cameraInitTheta
import com.garnelio.robot.pipecrawler.utils.copyAssetFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class CrackMeasureViewModel(
    private val gamepadManager: GamepadManager,
    private val configManager: ConfigManager
) : ViewModel() {

    /**
     * Compose can observe this, but only this class can replace it; here it is never reassigned,
     * so any change comes from the state object's own methods.
     */
    internal var state by mutableStateOf(CrackMeasureState())
        private set

    private var crackCaptureJob: Job? = null

    fun initMeasure() {
        viewModelScope.launch(Dispatchers.IO) {
            "opencv".copyAssetFolder(GarnelioApp.instance)
            val pipeMeasureUtil = PipeMeasureUtil.iniPipeMeasure()
            // cameraInitTheta is a shared top-level value in which 0.0 means not yet calibrated;
            // if calibration itself returns 0.0, setup is skipped and the next call tries again.
            if (cameraInitTheta == 0.0) {
                cameraInitTheta = pipeMeasureUtil.calibrateCameraView(36.0, 20.0)
            }
            if (cameraInitTheta != 0.0) {
                val yamlPath = configManager.currConfig.yamlPath()
                PipeMeasureUtil.iniPipeMeasure().initMeasure(yamlPath)
            }
        }
    }

    fun startCrackCapture(token: Int) {
        if (!gamepadManager.isPlaying()) {
            R.string.camera_not_connected.toast()
            return
        }
        // A second tap within 1200 ms cancels the first job during its delay, so only the newer
        // photo is requested.
        crackCaptureJob?.cancel()
        crackCaptureJob = viewModelScope.launch(Dispatchers.IO) {
            val config = configManager.currConfig
            CctvUtil.getInstance().setPtzMove(0, 5, config.frontLight, false, true)
            delay(1200)
            gamepadManager.takePhoto(1, token)
        }
    }

    fun measureCrack(): Boolean {
        val config = configManager.currConfig
        // The distance is read from the config at the moment of each call, then converted to Float
        // for the state.
        val lengthMm = config.measureLaserDistanceMm()
        return state.measureCrack(lengthMm.toFloat())
    }

    fun captureLaserPoints() {
        val laserDistanceMm = configManager.currConfig.measureLaserDistanceMm()
        state.captureLaserPoints(laserDistanceMm.toFloat())
    }

    fun release() {
        crackCaptureJob?.cancel()
        crackCaptureJob = null
        // This repeats startCrackCapture's camera call with the last flag false, and it runs even
        // when no capture was started.
        stopLaserLight()
    }

    fun stopLaserLight() {
        viewModelScope.launch(Dispatchers.IO) {
            val config = configManager.currConfig
            CctvUtil.getInstance().setPtzMove(0, 5, config.frontLight, false, false)
        }
    }
}
