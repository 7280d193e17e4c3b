/*
 * Classifies Android input events as gamepad input and routes a dialog window's input through
 * GamepadWindowCallback while a composable is in composition. A key counts as gamepad input when
 * its source carries the gamepad bits, or when the device model starts with "rk" and the key is
 * one of the listed panel keys. ForwardGamepadEvents swaps the window callback when its effect
 * starts and puts the original back when the effect is disposed.
 */
package com.garnelio.robot.pipecrawler.utils

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.window.DialogWindowProvider
import com.blankj.utilcode.util.DeviceUtils
import com.garnelio.robot.cctv.data.local.GamepadManager
import org.koin.compose.koinInject

fun KeyEvent.isGamepadKey(): Boolean {
    val model = DeviceUtils.getModel()
    return isGamepadKey(
        model = model,
        source = source,
        keyCode = keyCode,
    )
}

fun isGamepadKey(
    model: String,
    source: Int,
    keyCode: Int,
): Boolean {
    // The source is a bit set that can combine several device classes, so every SOURCE_GAMEPAD bit
    // must be present; the "rk" prefix test is case-sensitive.
    return (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (model.startsWith("rk") && isSupportedRkPanelKey(keyCode))
}

// Keys of the built-in panel on "rk" devices that are handled like gamepad buttons.
private fun isSupportedRkPanelKey(keyCode: Int): Boolean {
    return keyCode == KeyEvent.KEYCODE_BUTTON_A ||
            keyCode == KeyEvent.KEYCODE_BUTTON_B ||
            keyCode == KeyEvent.KEYCODE_BUTTON_X ||
            keyCode == KeyEvent.KEYCODE_BUTTON_Y ||
            keyCode == KeyEvent.KEYCODE_BUTTON_1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R2 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL ||
            keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR ||
            keyCode == KeyEvent.KEYCODE_F1 ||
            keyCode == KeyEvent.KEYCODE_F2 ||
            keyCode == KeyEvent.KEYCODE_F3 ||
            keyCode == KeyEvent.KEYCODE_F10 ||
            keyCode == KeyEvent.KEYCODE_F11 ||
            keyCode == KeyEvent.KEYCODE_F12
}

/**
 * The infix `and` binds tighter than `==`, so this masks first and then requires all joystick
 * bits.
 */
fun MotionEvent.isJoystickMotion(): Boolean =
    source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK

@Composable
fun View.ForwardGamepadEvents(
    gamepadManager: GamepadManager = koinInject(),
    onInterceptedKeyEvent: (KeyEvent) -> Boolean = { false },
) {
    // The wrapper is built once per effect run, so it reads this state to call the latest lambda
    // without being reinstalled on recomposition.
    val currentOnKeyEvent = rememberUpdatedState(onInterceptedKeyEvent)
    val view = this

    // Changing the view or manager disposes the current wrapper and installs a new one.
    DisposableEffect(view, gamepadManager) {
        // Wrap the dialog window's callback so gamepad input reaches the manager.
        val window = (view.parent as? DialogWindowProvider)?.window
        // Nothing is installed unless the view's parent provides a dialog window that already has
        // a callback.
        val originalCallback = window?.callback
        if (window != null && originalCallback != null) {
            window.callback = GamepadWindowCallback(
                delegate = originalCallback,
                gamepadManager = gamepadManager,
                onKeyEvent = { currentOnKeyEvent.value(it) },
            )
        }
        onDispose {
            // This tests the callback's type, not identity, and skips restoring if something else
            // has replaced the callback since.
            if (window != null && originalCallback != null && window.callback is GamepadWindowCallback) {
                window.callback = originalCallback
            }
        }
    }
}
