package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class PositionFrequencyViewModel(
    private val configManager: ConfigManager,
) : ViewModel() {

    private val _state = mutableStateOf(FrequencyState())
    val state: FrequencyState by _state

    val configState: StateFlow<AppConfig> =
        configManager.configFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            AppConfig()
        )

    // 0 off, 1 512 Hz, 2 640 Hz, 3 33 kHz
    fun switchFrequency(hzType: Int) {
        _state.value = state.copy(hzType = hzType)
    }
}
