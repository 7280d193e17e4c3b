/*
 * Adds one lazy-list row per project, marking rows whose sid equals selectedProSid as selected.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.garnelio.robot.cctv.data.model.ProjectResult

internal fun LazyListScope.projectItems(
    items: List<ProjectResult>,
    selectedProSid: String,
    onSelectProject: (ProjectResult) -> Unit,
) {
    items(items) { item ->
        val selected = item.sid == selectedProSid
        // Remembering the click lambda, keyed on callback and item, keeps its identity stable
        // across recompositions.
        val onClick = remember(onSelectProject, item) { { onSelectProject(item) } }
        ProjectRow(item, selected, onClick)
    }
}
