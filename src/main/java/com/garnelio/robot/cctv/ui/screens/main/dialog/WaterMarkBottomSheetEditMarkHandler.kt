/*
 * Edit callback that forwards each edited mark entry, unchanged, to the view model's
 * updateMarkOnEdit.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

class WaterMarkBottomSheetEditMarkHandler(
    private val model: WaterMarkViewModel
) : (com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity) -> Unit {
    override fun invoke(it: WaterMarkEntity) {
        model.updateMarkOnEdit(it)
    }
}
