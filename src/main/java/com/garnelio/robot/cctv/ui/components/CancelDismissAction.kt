/*
 * Runs the cancel callback and then the dismiss callback, in that order, as one action.
 */
package com.garnelio.robot.cctv.ui.components

internal class CancelDismissAction(
    private val onCancelRequest: () -> Unit,
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCancelRequest.invoke()
        onDismissRequest.invoke()
    }
}
