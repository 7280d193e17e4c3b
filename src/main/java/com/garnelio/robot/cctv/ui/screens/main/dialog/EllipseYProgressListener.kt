/*
 * Function object that passes each Y slider value to the view model's Y update.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

internal class EllipseYProgressListener(
    private val viewModel: EllipseMeasureViewModel
) : (Float) -> Unit {
    override fun invoke(progress: Float) = viewModel.updateYProgress(progress)
}
