/*
 * Function object that passes each X slider value to the view model's X update.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

internal class EllipseXProgressListener(
    private val viewModel: EllipseMeasureViewModel
) : (Float) -> Unit {
    override fun invoke(progress: Float) = viewModel.updateXProgress(progress)
}
