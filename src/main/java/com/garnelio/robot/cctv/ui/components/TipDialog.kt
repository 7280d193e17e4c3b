/*
 * Builds two modal dialogs, a tip/confirmation dialog and a text-input dialog, that share one
 * look: a full-control-width Dialog window holding a themed Surface and a ConstraintLayout. The
 * text, buttons and countdown inside each come from TipDialogContent or InputDialogContent, which
 * receive the caller's arguments unchanged. Both dialogs report a dismissal through
 * onDismissRequest. TipDialog also registers a gamepad key callback on the current view, so the X
 * button can cancel it.
 */
package com.garnelio.robot.cctv.ui.components

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.constraintlayout.compose.ConstraintLayout
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents

/**
 * Three paths close this dialog. Back press and outside click are allowed by their flags and call
 * onDismissRequest. Gamepad X calls onCancelRequest and then onDismissRequest. cancelText and
 * confirmText are nullable string resource ids.
 */
@Composable
fun TipDialog(
    modifier: Modifier = Modifier
        .widthIn(min = 500.dp)
        .fillMaxWidth(0.35f)
        .heightIn(min = 280.dp),
    dialogTitle: String = stringResource(id = R.string.tip),
    dialogSubTitle: String? = null,
    cancelText: Int? = R.string.cancel,
    confirmText: Int? = R.string.sure,
    countDown: Int? = null,
    dismissOnClickOutside: Boolean = true,
    dismissOnBackPress: Boolean = true,
    dismissOnGamepadCancel: Boolean = true,
    onCancelRequest: () -> Unit = {},
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit
) {

    // With usePlatformDefaultWidth off, the modifier sets the width. On a window 1600dp wide,
    // fillMaxWidth(0.35f) gives 560dp. On a window 1200dp wide it would give 420dp, so the 500dp
    // minimum applies instead.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false
        )
    ) {
        // remember so that we don't have to reset it every time
        LocalView.current.ForwardGamepadEvents(
            onInterceptedKeyEvent = remember(
                dismissOnGamepadCancel,
                onCancelRequest,
                onDismissRequest
            ) {
                { event: KeyEvent ->
                    when (event.keyCode) {
                        // The callback receives both ACTION_DOWN and ACTION_UP for X, and only the
                        // up event runs the callbacks, so one press fires them once. Every other
                        // key code returns false. The remember keys are the three values the
                        // lambda reads, so a new callback is built only when one of them changes.
                        KeyEvent.KEYCODE_BUTTON_X -> {
                            // the gamepad X button cancels and dismisses the dialog on release
                            if (dismissOnGamepadCancel && event.action == KeyEvent.ACTION_UP) {
                                // Cancel runs before dismiss, so the caller can record the
                                // cancellation before it handles the close.
                                onCancelRequest()
                                onDismissRequest()
                            }
                            // note: even if dismissOnGamepadCancel is false, we consume this gamepad event
                            true
                        }

                        else -> false
                    }
                }
            }
        )

        PipeCrawlerTheme {
            Surface(
                modifier = modifier,
                shape = RoundedCornerShape(10.dp),
                color = DarkSlateGrey,
                tonalElevation = 3.dp,
                shadowElevation = 3.dp,
                border = BorderStroke(2.dp, Color.Black)

            ) {
                ConstraintLayout(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 30.dp)
                ) {
                    // The content gets the same onCancelRequest and onDismissRequest as the
                    // gamepad callback, so both routes report through one pair of callbacks.
                    TipDialogContent(
                        title = dialogTitle,
                        subtitle = dialogSubTitle,
                        cancelText = cancelText,
                        confirmText = confirmText,
                        countDown = countDown,
                        onCancelRequest = onCancelRequest,
                        onDismissRequest = onDismissRequest,
                        onConfirmation = onConfirmation
                    )
                }
            }
        }
    }
}

/**
 * Unlike TipDialog, this dialog has no gamepad callback and no cancel callback, and its back-press
 * and outside-click dismissal cannot be turned off. Its minimum size is 450dp by 220dp.
 */
@Composable
fun InputDialog(
    modifier: Modifier = Modifier
        .widthIn(min = 450.dp)
        .fillMaxWidth(0.35f)
        .heightIn(min = 220.dp),
    dialogTitle: String = stringResource(id = R.string.tip),
    inputText: String? = null,
    cancelText: Int? = R.string.cancel,
    confirmText: Int? = R.string.sure,
    countDown: Int? = null,
    onValueChange: (String) -> Unit = {},
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        PipeCrawlerTheme {
            Surface(
                modifier = modifier,
                shape = RoundedCornerShape(10.dp),
                color = DarkSlateGrey,
                tonalElevation = 3.dp,
                shadowElevation = 3.dp,
                border = BorderStroke(2.dp, Color.Black)
            ) {
                ConstraintLayout(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 30.dp)
                ) {
                    // inputText may be null. It is forwarded together with onValueChange, so the
                    // caller keeps the text state and gets each edit through the callback.
                    InputDialogContent(
                        dialogTitle = dialogTitle,
                        inputText = inputText,
                        cancelText = cancelText,
                        confirmText = confirmText,
                        onValueChange = onValueChange,
                        countDown = countDown,
                        onDismissRequest = onDismissRequest,
                        onConfirmation = onConfirmation
                    )
                }
            }

        }
    }
}
