/*
 * Action that turns edit mode off through onEditedModel(false).
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

class WaterMarkBottomSheetEditedFalseAction(
    private val model: WaterMarkViewModel
) : () -> Unit {
    override fun invoke() {
        model.onEditedModel(false)
    }
}
