/*
 * Adapts a per-entity content-type function into an index lookup over a fixed list of watermark
 * entities.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

private class WaterMarkBottomSheetItemContentType (
    private val contentType : (WaterMarkEntity) -> Any?,
    private val items: List<WaterMarkEntity>,
) : (Int) -> Any? {

    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int) =  contentType(items[index])
}
