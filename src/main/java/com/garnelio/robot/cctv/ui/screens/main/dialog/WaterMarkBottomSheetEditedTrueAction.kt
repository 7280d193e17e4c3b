/*
 * Action that turns edit mode on through onEditedModel(true).
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

class WaterMarkBottomSheetEditedTrueAction(
    private val model: WaterMarkViewModel
) : () -> Unit {
    override fun invoke() {
        model.onEditedModel(true)
    }
}
