/*
 * View model that owns one EllipseMeasureState and the three slider positions shown in the dialog.
 * Each position starts at 5, the midpoint that maps to unit scale and zero rotation. Each update
 * stores the raw slider value and forwards it to the state, and reset restores both sides
 * together.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class EllipseMeasureViewModel(
    private val gamepadManager: GamepadManager
) : ViewModel() {
    var state by mutableStateOf(EllipseMeasureState())
        private set
    var xProgress by mutableFloatStateOf(5f)
        private set
    var yProgress by mutableFloatStateOf(5f)
        private set
    var rotationProgress by mutableFloatStateOf(5f)
        private set

    fun startCapture(token: Int) {
        // When nothing is playing, it shows a toast and requests no photo.
        if (!gamepadManager.isPlaying()) {
            R.string.camera_not_connected.toast()
            return
        }
        // The token goes unchanged to takePhoto, along with a fixed first argument of 1.
        gamepadManager.takePhoto(1, token)
    }

    fun updateXProgress(progress: Float) {
        xProgress = progress
        state.setXProgress(progress)
    }

    fun updateYProgress(progress: Float) {
        yProgress = progress
        state.setYProgress(progress)
    }

    fun updateRotationProgress(progress: Float) {
        rotationProgress = progress
        state.setRotationProgress(progress)
    }

    fun reset() {
        xProgress = 5f
        yProgress = 5f
        rotationProgress = 5f
        state.resetEllipse()
    }

    fun measure(): Boolean = state.measure()
}
