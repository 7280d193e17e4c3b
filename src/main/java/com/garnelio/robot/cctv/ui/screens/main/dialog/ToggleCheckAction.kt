/*
 * Passes the entity to onToggleCheck unconditionally, without consulting any selection state.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.model.MediaData

internal fun MediaCheckClick(
    onToggleCheck: (MediaData) -> Unit,
    entity: MediaData
) {
    onToggleCheck.invoke(entity)
}
