/*
 * Waits for one pointer to go down and stay down without moving past touch slop for the whole
 * timeout, then pastes the trimmed clipboard text through onApiKeyChange. A release or a larger
 * move before the timeout ends the wait early, and nothing is pasted.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.ViewConfiguration

/**
 * Long press pastes the trimmed clipboard text as API key.
 */
internal suspend fun AwaitPointerEventScope.awaitLongPressPaste(
    viewConfiguration: ViewConfiguration,
    longPressTimeoutMillis: Long,
    clipboard: ClipboardManager,
    onApiKeyChange: (String) -> Unit,
) {
    // The Initial pass with requireUnconsumed false sees the down before child handlers and even
    // if one has consumed it.
    val firstDown = awaitFirstDown(
        requireUnconsumed = false,
        pass = PointerEventPass.Initial,
    )
    val downId = firstDown.id
    val touchSlop = viewConfiguration.touchSlop
    val downPosition = firstDown.position

    // Null means the pointer stayed down and within the slop for the whole timeout.
    val terminationReason = withTimeoutOrNull(longPressTimeoutMillis) {
        while (true) {
            val event: PointerEvent = awaitPointerEvent(PointerEventPass.Initial)
            // Changes for other pointers are ignored, so extra fingers neither cancel nor confirm
            // the press.
            val tracked = event.changes.firstOrNull { it.id == downId } ?: continue
            if (!tracked.pressed) return@withTimeoutOrNull "up"
            val movementDistance = (tracked.position - downPosition).getDistance()
            // With touchSlop 8 px, a drift of 10 px ends the wait as a move.
            if (movementDistance > touchSlop) return@withTimeoutOrNull "move"
        }
        @Suppress("UNREACHABLE_CODE")
        "up"
    }

    if (terminationReason != null) return

    val paste = clipboard.getText()?.text?.trim().orEmpty()
    // Missing or whitespace-only clipboard text produces no callback.
    if (paste.isNotEmpty()) onApiKeyChange(paste)
}
