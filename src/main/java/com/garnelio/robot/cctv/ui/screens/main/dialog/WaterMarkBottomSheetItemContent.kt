package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

private class WaterMarkBottomSheetItemContent (
    private val items: List<WaterMarkEntity>,
    private val model: WaterMarkViewModel,
    private val configDelegate: State<WaterMarkConfig>,
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Three fixed keys get their own previews; every other key falls through to the custom
        // preview. Only the distance preview reads the config, so changes to it recompose this
        // item.
        when (item.key) {
            "up_direction" -> DirectionMarkBottomSheetPreview(
                mark = item,
                model = model,
            )
            "distance" -> DistanceMarkBottomSheetPreview(
                mark = item,
                model = model,
                config = configDelegate.value
            )
            "logo" -> BmpWaterMarkBottomSheetPreview(
                mark = item,
                model = model
            )
            else -> CustomMarkBottomSheetPreview(
                mark = item,
                model = model
            )
        }
    }
}
