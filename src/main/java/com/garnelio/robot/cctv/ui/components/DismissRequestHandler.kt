/*
 * Adapts a dismiss callback to a no-argument function object that forwards the call.
 */
package com.garnelio.robot.cctv.ui.components

private class DismissRequestHandler(
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
    }
}
