/*
 * Draws one entry of a lazy drive list as a DriveChip, looking up the drive by index in items.
 * Selection and the enabled flag come from the state given at construction.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

private class DriveItemContent(
    private val items: List<StorageInfo>,
    private val state: UsbExportUiState,
    private val onSelectDrive: (StorageInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val drive = items[index]
        DriveChip(
            info = drive,
            selected = drive.path == state.selectedDrivePath,
            enabled = !state.copying,
            onClick = { onSelectDrive(drive) },
        )
    }
}
