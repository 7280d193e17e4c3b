/*
 * Copies the source paths to a target directory, using plain file writes when the target can
 * really be written and the Storage Access Framework otherwise. When no SAF directory can be
 * resolved, the request is kept in the view model's pending fields and a tree URI is emitted for
 * the UI to ask for access.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File

suspend fun copyToTarget(
    viewModel: UsbExportViewModel,
    targetPath: String,
    sources: List<String>,
    onFinish: (ok: Boolean) -> Unit
) {
    val target = File(targetPath)
    if (viewModel.canReallyWrite(target)) {
        viewModel.copyWithFile(target, sources, onFinish)
        return
    }

    LogPlus.w("UsbExport", "$targetPath 不可直接写入，降级走 SAF → ${viewModel.safExportBasePath(targetPath)}")

    val dirDoc = viewModel.resolveSafWriteDir(targetPath)
    if (dirDoc != null) {
        viewModel.copyWithSaf(dirDoc, sources, onFinish)
    } else {
        // No SAF grant yet: remember the request and ask the UI to open the tree picker
        viewModel.pendingSources = sources
        viewModel.pendingOnFinish = onFinish
        viewModel.pendingTargetPath = targetPath
        viewModel._safRequest.emit(
            viewModel.buildInitialTreeUri(viewModel.safExportBasePath(targetPath) ?: targetPath)
        )
    }
}
