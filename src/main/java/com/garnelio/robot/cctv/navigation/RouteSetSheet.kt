/*
 * Serializable navigation key for the settings sheet, recording which tab the sheet opens on.
 */
package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import com.garnelio.robot.cctv.ui.screens.main.dialog.SettingsTab
import kotlinx.serialization.Serializable

/**
 * Built without arguments, the key opens the Localization tab.
 */
@Serializable
data class RouteSetSheet(
    val tab: SettingsTab = SettingsTab.Localization
) : NavKey
