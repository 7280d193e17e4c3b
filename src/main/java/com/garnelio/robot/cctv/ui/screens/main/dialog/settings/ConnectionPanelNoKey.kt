/*
 * Function that maps any item to null, whatever it receives.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

object ConnectionPanelNoKey : Function1<Any, Nothing?> {
    override fun invoke(p1: Any): Nothing? = null
}
