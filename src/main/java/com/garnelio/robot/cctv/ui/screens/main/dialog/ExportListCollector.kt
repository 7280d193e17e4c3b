/*
 * Collects each list of strings emitted by a flow and passes it unchanged to onExport.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import kotlinx.coroutines.flow.FlowCollector

private class ExportListCollector(val onExport: (List<String>) -> Unit) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        onExport.invoke(value)
    }
}
