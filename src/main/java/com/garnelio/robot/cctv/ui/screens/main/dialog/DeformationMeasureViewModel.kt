/*
 * Runs deformation measurement for the dialog: it prepares the measuring library the same way as
 * crack measurement, takes a photo only when the gamepad reports playing, and keeps four slider
 * values in step with DeformationMeasureState. Each update function writes the observable float
 * for the UI and then forwards the same value to the state, which measure later uses.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.ui.components.DeformationMeasureState
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.cctv.utils.yamlPath
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.cameraInitTheta
import com.garnelio.robot.pipecrawler.utils.copyAssetFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class DeformationMeasureViewModel(
    private val gamepadManager: GamepadManager,
    private val configManager: ConfigManager
) : ViewModel() {

    var state by mutableStateOf(DeformationMeasureState())
        private set

    /**
     * All four slider values start at 5f and reset to it only when a new view model is created.
     */
    var radiusProgress by mutableFloatStateOf(5f)
        private set

    var frontProgress by mutableFloatStateOf(5f)
        private set

    var afterProgress by mutableFloatStateOf(5f)
        private set

    var ringOffsetProgress by mutableFloatStateOf(5f)
        private set

    fun initMeasure() {
        viewModelScope.launch(Dispatchers.IO) {
            "opencv".copyAssetFolder(GarnelioApp.instance)
            val pipeMeasureUtil = PipeMeasureUtil.iniPipeMeasure()
            // This check uses the same shared cameraInitTheta as crack measurement, so a
            // calibration done by either view model is reused by the other.
            if (cameraInitTheta == 0.0) {
                cameraInitTheta = pipeMeasureUtil.calibrateCameraView(36.0, 20.0)
            }
            if (cameraInitTheta != 0.0) {
                PipeMeasureUtil.iniPipeMeasure().initMeasure(configManager.currConfig.yamlPath())
            }
        }
    }

    /**
     * Unlike crack capture, this sends no camera command and has no delay, and it does not cancel
     * earlier requests.
     */
    fun startCapture(token: Int) {
        if (!gamepadManager.isPlaying()) {
            R.string.camera_not_connected.toast()
            return
        }
        gamepadManager.takePhoto(1, token)
    }

    fun updateRadiusProgress(progress: Float) {
        // The UI field is set before the state so both hold the same value once this returns.
        radiusProgress = progress
        state.setRadiusProgress(progress)
    }

    fun updateFrontProgress(progress: Float) {
        frontProgress = progress
        state.setFrontProgress(progress)
    }

    fun updateAfterProgress(progress: Float) {
        afterProgress = progress
        state.setAfterProgress(progress)
    }

    fun updateRingOffsetProgress(progress: Float) {
        ringOffsetProgress = progress
        state.setRingOffsetProgress(progress)
    }

    fun measure(): Boolean = state.measure()
}
