/*
 * Sits between the joystick event flow and its consumer, dropping the actions grouped as
 * isMoveDown while retract stop is enabled and absDis is below the configured retractStop. State
 * kept in manager records which side of the threshold the last event saw and whether the reminder
 * toast may show.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import kotlinx.coroutines.flow.FlowCollector

internal class JoystickEventCollector(
    private val downstream: FlowCollector<GenericEvent>,
    private val manager: GamepadManager,
) : FlowCollector<GenericEvent> {
    override suspend fun emit(value: GenericEvent) {
        val currConfig = manager.configManager.currConfig
        val absDis = manager.cctvManager.viewState.absDis
        val isAboveRetractStop = absDis >= currConfig.retractStop
        val isRetractStop = currConfig.retractStopEnabled

        if (!isRetractStop) {
            manager.absDisWasAboveRetractStop = isAboveRetractStop
            manager.allowRetractToast = true
        } else {
            // The crawler is stopped only on the crossing from at or above the threshold to below
            // it, not on every event below it.
            if (manager.absDisWasAboveRetractStop && !isAboveRetractStop) {
                manager.stopCrawlerMove()
            }
            manager.absDisWasAboveRetractStop = isAboveRetractStop
            val isMoveDown = value.action == 2 || value.action == 7 || value.action == 8
            // Action 0 re-arms the toast, so the next blocked downward event shows the reminder
            // again.
            if (value.action == 0) {
                manager.allowRetractToast = true
            } else if (isMoveDown && !isAboveRetractStop) {
                if (manager.allowRetractToast) {
                    R.string.auto_retract_reached.toast()
                    manager.allowRetractToast = false
                }
            }
            if (isMoveDown && !isAboveRetractStop) return
        }
        downstream.emit(value)
    }
}
