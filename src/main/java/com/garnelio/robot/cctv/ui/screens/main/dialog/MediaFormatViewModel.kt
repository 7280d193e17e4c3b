/*
 * Exposes the stored AppConfig to the UI as a StateFlow and writes edited configs back through
 * ConfigManager.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class MediaFormatViewModel(private val configManager: ConfigManager) : ViewModel() {

    /**
     * Collection stops 5 seconds after the last subscriber leaves, so a brief gap in subscribers
     * does not restart it. Readers see a default AppConfig() until the first value arrives.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppConfig())

    fun saveConfig(config: AppConfig) {
        // The write runs in viewModelScope, so it is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            configManager.updateConfig(config)
        }
    }
}
