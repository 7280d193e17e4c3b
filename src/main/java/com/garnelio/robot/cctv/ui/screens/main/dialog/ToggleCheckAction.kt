package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.model.MediaData

/**
 * Toggles the check for the bound entity, whatever the selection state.
 */
private class ToggleCheckAction(
    private val onToggleCheck: (MediaData) -> Unit,
    private val entity: MediaData
) :
    () -> Unit {
    override fun invoke() {
        onToggleCheck.invoke(entity)
    }
}
