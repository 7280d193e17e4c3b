/*
 * Wraps a window callback so that key and generic motion dispatch are intercepted, while every
 * other callback method goes straight to the delegate.
 */
package com.garnelio.robot.pipecrawler.utils

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import com.garnelio.robot.cctv.data.local.GamepadManager

internal class GamepadWindowCallback(
    private val delegate: Window.Callback,
    private val gamepadManager: GamepadManager,
    private val onKeyEvent: (KeyEvent) -> Boolean,
) : Window.Callback by delegate {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The caller's handler runs before any gamepad routing and can consume any key.
        if (onKeyEvent(event)) return true

        // Back is left to the delegate so the window's own back handling still runs.
        return if (event.keyCode != KeyEvent.KEYCODE_BACK && event.isGamepadKey()) {
            gamepadManager.keyEventEmit(event)
            true
        } else {
            delegate.dispatchKeyEvent(event)
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        if (event.isJoystickMotion()) {
            gamepadManager.joystickEmit(event)
            // Joystick motion is consumed here and never reaches the delegate.
            true
        } else {
            delegate.dispatchGenericMotionEvent(event)
        }
}
