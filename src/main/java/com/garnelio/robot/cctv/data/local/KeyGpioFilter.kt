/*
 * Wraps an upstream key GPIO flow so that each collection passes through a new KeyGpioCollector,
 * leaving only valid readings for the caller.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.KeyGpioData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KeyGpioFilter(
    private val upstream: Flow<KeyGpioData>,
) : Flow<KeyGpioData> {
    override suspend fun collect(collector: FlowCollector<KeyGpioData>) {
        upstream.collect(
            KeyGpioCollector(
                downstream = collector,
            )
        )
    }
}
