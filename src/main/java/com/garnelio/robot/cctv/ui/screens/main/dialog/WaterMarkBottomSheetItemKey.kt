/*
 * Turns a per-entity key function into an index lookup over a fixed list of watermark entities.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

private class WaterMarkBottomSheetItemKey (
    private val key:  (WaterMarkEntity) -> Any,
    private val items: List<WaterMarkEntity>,
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
