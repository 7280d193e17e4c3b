/*
 * Turns a per-folder key function into an index-based key lookup over items, for use by a lazy
 * grid.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

private class FolderKey(
    private val key: (StorageInfo) -> Any,
    private val items: List<StorageInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
