package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

import kotlinx.coroutines.flow.update

private fun UsbExportViewModel.loadVolumesUpdate(
    drives: List<StorageInfo>,
    targetSubPath: String,
) {
    _state.update { it.copy(drives = drives) }
    // With no drives the list is emptied and nothing gets selected.
    drives.firstOrNull()?.let { selectDrive(it, targetSubPath) }
}
