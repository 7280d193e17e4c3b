/*
 * Describes the upgrade shown in settings as exactly one of four states: idle, running with a
 * percent, succeeded, or failed with a code.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

sealed interface UpgradeUiState {
    data object Idle : UpgradeUiState

    data class Running(
        val percent: Int,
        val message: String
    ) : UpgradeUiState

    data class Success(
        val message: String
    ) : UpgradeUiState

    data class Failed(
        val code: Int,
        val message: String
    ) : UpgradeUiState
}
