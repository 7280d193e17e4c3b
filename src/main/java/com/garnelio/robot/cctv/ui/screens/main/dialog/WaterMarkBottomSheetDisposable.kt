/*
 * DisposableEffect result: when the bottom sheet leaves composition, it logs a warning and then
 * asks the view model to save all marks.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.DisposableEffectResult

import com.garnelio.robot.pipecrawler.utils.LogPlus

class WaterMarkBottomSheetDisposable(
    private val model: WaterMarkViewModel
) : DisposableEffectResult {
    override fun dispose() {
        LogPlus.w("WaterMarkBottomSheet \u79bb\u5f00\u7ec4\u5408\uff0c\u6267\u884c\u4fdd\u5b58")
        model.saveAllMarks()
    }
}
