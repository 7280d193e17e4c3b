/*
 * Holds the UI state of an inspection dialog as one immutable value: the selected or new
 * inspection, the current page, delete-dialog visibility, chosen media, loading flags, upload
 * progress and account or project choices.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionWithMedia
import com.garnelio.robot.cctv.data.model.ProjectResult
import com.garnelio.robot.cctv.ui.screens.main.dialog.inspection.InspectionPage

/**
 * Every field has a default, so a no-argument InspectionState() starts on the detail page with
 * nothing selected and nothing loading.
 */
data class InspectionState(
    val selectedInspection: InspectionEntity? = null,
    val createInspection: InspectionEntity? = null,
    val page: InspectionPage = InspectionPage.DETAIL,
    val showDeleteDialog: Boolean = false,
    val mediaData: Pair<InspectionWithMedia, Int>? = null,
    val proSid: String? = null,
    val isLoading: Boolean = false,
    val updateProgress: Int = 0,
    val uploadingVideoIndex: Int = 0,
    val totalVideoCount: Int = 0,
    val apiKeyInput: String = "",
    val selectedAccountSid: String? = null,
    val projects: List<ProjectResult> = emptyList(),
    val isAccountsLoading: Boolean = false,
    val isProjectsLoading: Boolean = false,
)
