/*
 * Runs the confirmation callback first and the dismiss request second, in that order.
 */
package com.garnelio.robot.cctv.ui.components

private class ConfirmDismissHandler(
    private val onConfirmation: () -> Unit,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onConfirmation()
        onDismissRequest()
    }

}
