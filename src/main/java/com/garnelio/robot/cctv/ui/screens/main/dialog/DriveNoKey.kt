/*
 * A key lambda that ignores its argument and always returns null.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

private val DriveNoKey: (Any?) -> Any? = { null }
