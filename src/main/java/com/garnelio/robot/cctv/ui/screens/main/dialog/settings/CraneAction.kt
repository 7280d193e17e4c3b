/*
 * Crane directions Up and Down, each with an integer code, 1 and 2.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

enum class CraneAction(val code: Int) { Up(1), Down(2) }
