package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.model.MediaData

private class MediaItemClickAction(
    private val mediaState: MediaState,
    private val onToggleCheck: (MediaData) -> Unit,
    private val entity: MediaData,
    private val onDisplayImageClick: (MediaData) -> Unit
) :
    () -> Unit {
    override fun invoke() {
        // While mediaState.selected is set, a tap toggles the check instead of displaying the
        // image.
        if (mediaState.selected) {
            onToggleCheck(entity)
        } else {
            onDisplayImageClick(entity)
        }
    }
}
