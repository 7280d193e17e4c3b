/*
 * Action that asks the view model to persist the edited marks through saveEditMarks.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

class WaterMarkBottomSheetSaveAction(
    private val model: WaterMarkViewModel
) : () -> Unit {
    override fun invoke() {
        model.saveEditMarks()
    }
}
