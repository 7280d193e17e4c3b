/*
 * Draws one row of the connection list by taking the item at index and passing it, with the
 * connect and disconnect callbacks, to DeviceRow.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ConnectionPanelItemContent(
    private val items: List<Any>,
    private val onConnect: (NetworkDevice) -> Unit,
    private val onDisconnect: (NetworkDevice) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The element at index must be a NetworkDevice; any other type throws ClassCastException.
        val device = items[index] as NetworkDevice
        DeviceRow(device, onConnect, onDisconnect)
    }
}
