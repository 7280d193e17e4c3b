/*
 * When the folder is created, opens the new folder; otherwise shows a wrong-folder toast.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import java.io.File

fun safTreeSelectedOk(
    ok: Boolean,
    model: UsbExportViewModel,
    createParent: String,
    createName: String,
) {
    if (ok) {
        // Navigate into the created folder
        val writeBase = model.safWriteBasePath(createParent)
        // If no write base resolves, the path to the new folder is built on createParent itself.
        val navPath = File(writeBase ?: createParent, createName).absolutePath
        model.openFolder(navPath)
    } else {
        R.string.export_authorize_wrong_folder.toast()
    }
}
