/*
 * Routes a tap on a media image. In selection mode it toggles the item's check; otherwise it
 * passes the item to onDisplayImageClick.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.model.MediaData

internal fun MediaImageClick(
    mediaState: MediaState,
    onToggleCheck: (MediaData) -> Unit,
    entity: MediaData,
    onDisplayImageClick: (MediaData) -> Unit
) {
    if (mediaState.selected) {
        onToggleCheck(entity)
    } else {
        onDisplayImageClick(entity)
    }
}
