/*
 * Binds one project to its selection callback as a no-argument function, so invoking it selects
 * that project.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import com.garnelio.robot.cctv.data.model.ProjectResult

internal class ProjectSelectAction(
    private val onSelectProject: (ProjectResult) -> Unit,
    private val item: ProjectResult,
) : () -> Unit {
    override fun invoke() {
        onSelectProject(item)
    }
}
