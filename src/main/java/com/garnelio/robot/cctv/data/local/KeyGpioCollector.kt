/*
 * Forwards only the GPIO key readings whose isValid returns true; invalid ones are dropped with
 * nothing sent downstream.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.KeyGpioData
import kotlinx.coroutines.flow.FlowCollector

internal class KeyGpioCollector(
    private val downstream: FlowCollector<KeyGpioData>,
) : FlowCollector<KeyGpioData> {
    override suspend fun emit(value: KeyGpioData) {
        if (!value.isValid()) return
        downstream.emit(value)
    }
}
