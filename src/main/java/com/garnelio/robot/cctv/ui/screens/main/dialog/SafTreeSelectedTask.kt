/*
 * Either creates a named folder through SAF under a parent, or copies sources into a target
 * directory, reporting failures on the main dispatcher.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun safTreeSelectedTask(
    createName: String?,
    createParent: String,
    model: UsbExportViewModel,
    onFinish: ((Boolean) -> Unit)?,
    target: String,
    sources: List<String>,
) {
    // A blank parent skips folder creation.
    if (createName != null && createParent.isNotBlank()) {
        // Create folder via DocumentFile
        val parent: DocumentFile? = model.resolveSafWriteDir(createParent)
        val ok = if (parent != null) {
            val existing = parent.findFile(createName)
            // An existing directory with that name counts as success, so no duplicate is created.
            if (existing != null && existing.isDirectory) true
            else parent.createDirectory(createName) != null
        } else false
        withContext(Dispatchers.Main){
            safTreeSelectedOk(ok, model, createParent, createName)
        }
        return
    }

    // If there is no callback and no folder to create, nothing happens.
    if (onFinish != null) {
        val dir = model.resolveSafWriteDir(target)
        if (dir == null) {
            withContext(Dispatchers.Main){
                safTreeSelectedFail(onFinish)
            }
            return
        }
        model.copyWithSaf(dir, sources, onFinish)
        return
    }
}
