/*
 * Draws the folder at a grid index as a FolderTile whose click opens that folder's path.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

private class FolderItemContent(
    private val items: List<StorageInfo>,
    private val state: UsbExportUiState,
    private val onOpenFolder: (String) -> Unit,
) {
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
        val folder = items[index]
        FolderTile(
            info = folder,
            onClick = { if (!state.copying) onOpenFolder(folder.path) },
        )
    }
}
