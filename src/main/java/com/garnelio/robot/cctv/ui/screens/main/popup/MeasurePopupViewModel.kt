/*
 * Starts a water-level measurement by calling takePhoto(1) only when the gamepad manager reports
 * playing; otherwise it shows a camera-not-connected toast and returns.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.lifecycle.ViewModel

import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class MeasurePopupViewModel(
    private val gamepadManager: GamepadManager,
):ViewModel(){

    //开始测量水位
    fun startMeasureWaterLevel() {
        if(!gamepadManager.isPlaying()){
            R.string.camera_not_connected.toast()
            return
        }
        gamepadManager.takePhoto(1)
    }
}
