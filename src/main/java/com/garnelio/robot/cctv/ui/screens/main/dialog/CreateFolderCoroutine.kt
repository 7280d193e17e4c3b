/*
 * Creates folderName inside the current folder by trying direct file access first, then a SAF
 * tree, and otherwise stores the request and asks the user for a SAF grant.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.documentfile.provider.DocumentFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UsbExportViewModel.createFolderCoroutine(
    s: UsbExportUiState,
    folderName: String,
) {
    val dir = File(s.currentFolder)
    if (canReallyWrite(dir)) {
        val target = File(dir, folderName)
        // mkdirs returns false when the folder already exists, so isDirectory counts that case as
        // success.
        val ok = target.mkdirs() || target.isDirectory
        withContext(Dispatchers.Main) { createFolderOpenOrFail(ok, target) }
        return
    }

    val writeDir = resolveSafWriteDir(s.currentFolder)
    if (writeDir != null) {
        val existing = writeDir.findFile(folderName)
        // A directory that already has this name is reused instead of creating a second entry.
        val created: DocumentFile? = if (existing?.isDirectory == true) existing
        else writeDir.createDirectory(folderName)
        withContext(Dispatchers.Main) { createFolderSafOpen(created, s, dir, folderName) }
        return
    }

    // 无写入权，临时触发 SAF 授权
    pendingCreateFolder = folderName
    // The folder name and parent are stored on the view model before the SAF request is emitted.
    pendingCreateParent = s.currentFolder
    withContext(Dispatchers.Main) { createFolderSelectTarget() }
    _safRequest.emit(buildInitialTreeUri(safExportBasePath(s.currentFolder) ?: s.currentFolder))
}
