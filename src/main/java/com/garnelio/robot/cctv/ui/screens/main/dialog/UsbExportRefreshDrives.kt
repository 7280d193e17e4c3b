/*
 * Stores a new drive list in the export view model's state and keeps the drive selection valid. If
 * no drive was selected, the first drive is selected. If the selected drive has disappeared, the
 * first remaining drive is selected, or the drive and folder fields are cleared when no drives
 * remain. A running copy leaves the selection untouched.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo
import kotlinx.coroutines.flow.update

fun refreshDrivesState(viewModel: UsbExportViewModel, drives: List<StorageInfo>) {
    // Read before the update, so the checks below use the selection from before this refresh.
    val oldPath = viewModel._state.value.selectedDrivePath
    // The list itself is stored even while copying; only the selection logic is skipped.
    viewModel._state.update { it.copy(drives = drives) }

    // Leave the selection alone while a copy is running
    if (viewModel._state.value.copying) return

    when {
        oldPath.isBlank() && drives.isNotEmpty() -> viewModel.selectDrive(
            drives.first(),
            viewModel.pendingSubPath
        )
        oldPath.isNotBlank() -> {
            // Drives are matched by path alone.
            val still = drives.any { it.path == oldPath }
            if (!still) {
                // The selected drive is gone: fall back to the first one, or clear the selection
                val first = drives.firstOrNull()
                if (first != null) {
                    viewModel.selectDrive(first, viewModel.pendingSubPath)
                } else {
                    viewModel._state.update {
                        it.copy(
                            selectedDrivePath = "",
                            rootFolder = "",
                            currentFolder = "",
                            folders = emptyList()
                        )
                    }
                }
            }
        }
    }
}
