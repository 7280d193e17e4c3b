/*
 * Writes the folder's absolute path and its list of child folders into the view model state in a
 * single update call.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo
import kotlinx.coroutines.flow.update
import java.io.File

fun openFolderUpdate(
    model: UsbExportViewModel,
    folder: File,
    children: List<StorageInfo>,
) {
    model._state.update {
        it.copy(
            currentFolder = folder.absolutePath,
            folders = children
        )
    }
}
