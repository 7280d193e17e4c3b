/*
 * Calls cancelCopy on the export model when the effect that returned this result is disposed.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.DisposableEffectResult

private class CancelCopyOnDispose(
    private val model: UsbExportViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.cancelCopy()
    }
}
