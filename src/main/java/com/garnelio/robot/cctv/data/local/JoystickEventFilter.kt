/*
 * Wraps an upstream event flow so that each collection sends its events through a new
 * JoystickEventCollector, which applies the retract stop rule before handing them to the caller.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.GenericEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class JoystickEventFilter(
    private val upstream: Flow<GenericEvent>,
    private val manager: GamepadManager,
) : Flow<GenericEvent> {
    override suspend fun collect(collector: FlowCollector<GenericEvent>) {
        upstream.collect(
            JoystickEventCollector(
                downstream = collector,
                manager = manager,
            )
        )
    }
}
