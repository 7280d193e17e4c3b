/*
 * Adapts a per-folder content type function to the index-based form a lazy grid uses, reading the
 * folder from items.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

private class FolderContentType(
    private val contentType: (StorageInfo) -> Any?,
    private val items: List<StorageInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
