/*
 * Cleanup for a Compose DisposableEffect: on dispose it releases the measure state's bitmap copy
 * and clears the main model's water level.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.DisposableEffectResult

import com.garnelio.robot.cctv.ui.screens.main.MainViewModel

class EllipseMeasureDisposable(
    private val model: EllipseMeasureViewModel,
    private val mainModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        model.state.clearBitmap()
        mainModel.showWaterLevel(null)
    }
}
