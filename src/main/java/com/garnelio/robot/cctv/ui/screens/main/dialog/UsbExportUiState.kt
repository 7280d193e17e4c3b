package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

/**
 * Screen state for export: drives, the chosen drive and folder paths, listed folders, and copy
 * progress as done out of total, all empty or zero by default.
 */
data class UsbExportUiState(
    val drives: List<StorageInfo> = emptyList(),
    val selectedDrivePath: String = "",
    val rootFolder: String = "",
    val currentFolder: String = "",
    val folders: List<StorageInfo> = emptyList(),
    val copying: Boolean = false,
    val progressDone: Int = 0,
    val progressTotal: Int = 0,
)
