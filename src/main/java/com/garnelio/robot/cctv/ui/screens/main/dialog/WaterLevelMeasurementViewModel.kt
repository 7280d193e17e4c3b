/*
 * Holds water-level measurement state that only this view model can set. It starts a measurement
 * by asking the gamepad manager to take a photo tagged with the caller's token.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.ui.components.WaterLevelMeasureState
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class WaterLevelMeasurementViewModel(
    private val gamepadManager: GamepadManager,
) : ViewModel() {

    var state by mutableStateOf(WaterLevelMeasureState())
        private set

    fun startMeasureWaterLevel(token: Int) {
        // When the gamepad manager reports no playback, a toast is shown and no photo is
        // requested.
        if (!gamepadManager.isPlaying()) {
            R.string.camera_not_connected.toast()
            return
        }

        gamepadManager.takePhoto(1, token)
    }
}
