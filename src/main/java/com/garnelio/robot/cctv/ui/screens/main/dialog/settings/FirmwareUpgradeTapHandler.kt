/*
 * Pointer-input handler that keeps detecting taps while attached and calls dismiss on each tap,
 * with no other gesture handling.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class FirmwareUpgradeTapHandler(
    private val dismiss: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                dismiss()
            }
        )
    }
}
