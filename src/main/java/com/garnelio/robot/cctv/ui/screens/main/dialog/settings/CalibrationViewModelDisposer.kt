/*
 * Stops the zoom poll and resets joystick and calibration state when its composition effect is
 * disposed.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.runtime.DisposableEffectResult

internal class CalibrationViewModelDisposer(
    private val viewModel: CalibrationViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopZoomWatch()
        viewModel.reset()
    }
}
