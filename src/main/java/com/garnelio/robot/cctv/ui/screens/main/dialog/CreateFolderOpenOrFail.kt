/*
 * Opens the new folder by its absolute path if creation succeeded, and otherwise only shows a
 * no-writable-disk toast.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

import java.io.File

internal fun UsbExportViewModel.createFolderOpenOrFail(ok: Boolean, target: File) {
    if (ok) {
        openFolder(target.absolutePath)
    } else {
        R.string.export_no_writable_disk.toast()
    }
}
