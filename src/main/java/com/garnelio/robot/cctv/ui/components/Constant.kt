package com.garnelio.robot.cctv.ui.components

import android.view.KeyEvent

// Touch actions MainTouchButton reports; GamepadManager.sendKeyEvent takes them as key actions.
object Constant {
    const val TOUCH_PRESSED_ON = KeyEvent.ACTION_DOWN
    const val TOUCH_PRESSED_RELEASED = KeyEvent.ACTION_UP
}
