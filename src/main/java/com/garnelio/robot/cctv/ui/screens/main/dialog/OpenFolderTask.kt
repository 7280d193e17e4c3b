/*
 * Lists a folder's subdirectories and publishes them on the main thread.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun openFolderTask(path: String, model: UsbExportViewModel) {
    val folder = File(path)
    // listFiles returns null for a missing or unreadable path, and that case becomes an empty
    // list.
    val children = folder.listFiles()
        ?.filter { it.isDirectory }
        ?.map { StorageInfo(it.absolutePath, name = it.name) }
        ?: emptyList()
    withContext(Dispatchers.Main) {
        openFolderUpdate(model, folder, children)
    }
}
