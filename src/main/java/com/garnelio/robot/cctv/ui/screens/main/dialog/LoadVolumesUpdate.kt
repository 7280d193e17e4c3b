/*
 * Passes the storage list and target sub-path unchanged to the model's applyVolumes.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

fun loadVolumesUpdate(
    model: UsbExportViewModel,
    list: List<StorageInfo>,
    targetSubPath: String,
) {
    model.applyVolumes(list, targetSubPath)
}
