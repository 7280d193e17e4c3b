/*
 * Enumerates the settings dialog tabs, each carrying the string resource ID shown as its label.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.annotation.StringRes

import com.garnelio.robot.pipecrawler.R

enum class SettingsTab(@StringRes val displayName: Int) {
    Localization(R.string.localization),
    Connections(R.string.connections),
    Preferences(R.string.preferences),
    Maintenance(R.string.maintenance),
    Components(R.string.components)
}
