/*
 * Exposes ConfigManager's configuration as a StateFlow for the settings dialog and keeps the
 * selected tab as Compose state.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class SettingViewModel(
    val configManager: ConfigManager
) : ViewModel() {
    /**
     * Emits a default AppConfig until the flow delivers. The upstream stops five seconds after the
     * last collector leaves, so brief resubscriptions reuse it.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AppConfig()
    )

    var selectedTab by mutableStateOf(SettingsTab.Localization)
}
