/*
 * Function object that passes each rotation slider value to the view model's rotation update.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

internal class EllipseRotationProgressListener(
    private val viewModel: EllipseMeasureViewModel
) : (Float) -> Unit {
    override fun invoke(progress: Float) = viewModel.updateRotationProgress(progress)
}
