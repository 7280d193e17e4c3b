/*
 * After a SAF folder is created, this opens it by path, or shows a no-writable-disk toast when
 * created is null.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.documentfile.provider.DocumentFile

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

import java.io.File

internal fun UsbExportViewModel.createFolderSafOpen(
    created: DocumentFile?,
    s: UsbExportUiState,
    dir: File,
    folderName: String,
) {
    if (created != null) {
        // The path comes from the SAF write base, or from dir when there is none, joined with
        // folderName.
        val base = safWriteBasePath(s.currentFolder) ?: dir.absolutePath
        val abs = File(base, folderName).absolutePath
        openFolder(abs)
    } else {
        R.string.export_no_writable_disk.toast()
    }
}
