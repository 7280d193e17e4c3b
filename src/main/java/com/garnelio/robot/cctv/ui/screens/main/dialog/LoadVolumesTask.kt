/*
 * Lists the storage volumes that are not internal and passes them to the state update on the main
 * thread.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import com.garnelio.robot.cctv.utils.allStoragePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadVolumesTask(context: Context, model: UsbExportViewModel, targetSubPath: String) {
    val volumes = context.allStoragePath().filter { !it.isInternal }
    // The update runs on the main dispatcher, not in the caller's context.
    withContext(Dispatchers.Main) {
        loadVolumesUpdate(model, volumes, targetSubPath)
    }
}
