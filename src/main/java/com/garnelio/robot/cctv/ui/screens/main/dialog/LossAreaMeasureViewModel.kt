/*
 * Runs a pipe loss-area measurement screen by preparing the measurement library off the main
 * thread, taking photos through the gamepad connection and keeping the user's inputs in Compose
 * state. Each slider change is stored here for the UI and also passed to the LossAreaMeasureState
 * object. measure() parses the diameter before handing the calculation to that object.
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
import com.garnelio.robot.cctv.ui.components.LossAreaMeasureState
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
class LossAreaMeasureViewModel(
    private val gamepadManager: GamepadManager,
    private val configManager: ConfigManager
) : ViewModel() {
    /**
     * Only this class replaces state; the update functions call its setters instead of assigning a
     * new instance.
     */
    var state by mutableStateOf(LossAreaMeasureState())
        private set

    /**
     * The diameter is kept as raw text so partial input such as "12." can be shown, and it is
     * parsed only in measure().
     */
    var diameterText by mutableStateOf("1000")
        private set
    var radiusProgress by mutableFloatStateOf(5f)
        private set
    var frontProgress by mutableFloatStateOf(5f)
        private set
    var afterProgress by mutableFloatStateOf(5f)
        private set
    var ringOffsetProgress by mutableFloatStateOf(5f)
        private set

    fun initMeasure() {
        // Runs on the IO dispatcher because copying assets and setting up the library touch
        // storage.
        viewModelScope.launch(Dispatchers.IO) {
            "opencv".copyAssetFolder(GarnelioApp.instance)
            val instance = PipeMeasureUtil.iniPipeMeasure()
            // cameraInitTheta is shared, and zero means uncalibrated, so calibration runs only
            // until it returns a nonzero angle.
            if (cameraInitTheta == 0.0) {
                cameraInitTheta = instance.calibrateCameraView(36.0, 20.0)
            }
            // Measurement setup uses the current config's YAML path and is skipped while
            // calibration has produced 0.
            if (cameraInitTheta != 0.0) {
                PipeMeasureUtil.iniPipeMeasure().initMeasure(configManager.currConfig.yamlPath())
            }
        }
    }

    fun startCapture(token: Int) {
        // A photo cannot be taken without a playing stream, so a toast is shown instead.
        if (gamepadManager.isPlaying().not()) {
            R.string.camera_not_connected.toast()
            return
        }
        gamepadManager.takePhoto(1, token)
    }

    fun updateDiameter(text: String) {
        // Keeps only digits and dots, so "1,000mm" becomes "1000". Several dots can remain, and
        // measure() then rejects the text because it does not parse.
        diameterText = text.filter { it.isDigit() || it == '.' }
    }

    fun updateRadiusProgress(progress: Float) {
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

    fun measure(): Boolean {
        // An empty, unparsable ("1.2.3") or non-positive diameter gives a toast and false;
        // otherwise the result of state.measure is returned.
        val value = diameterText.toDoubleOrNull()
        if (value == null || value <= 0) {
            R.string.please_input_pipe_diameter.toast()
            return false
        }
        return state.measure(value)
    }
}
