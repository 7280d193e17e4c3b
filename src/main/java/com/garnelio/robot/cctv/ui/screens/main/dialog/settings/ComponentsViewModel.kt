/*
 * Builds serial strings for the cable, crawler and camera from the current config and CCTV view
 * state, then loads their usage records from the DAO into Compose state. A reload runs when the
 * tuple of source values changes, the first emission included, and on every usage update event.
 * Each reload recomputes all three serials before it queries.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.ComponentUsageEntity
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class ComponentsViewModel(
    private val cctvManager: CctvEventManager,
    private val garnelioDao: GarnelioDao,
    private val configManager: ConfigManager,
) : ViewModel() {
    /**
     * Holds a default AppConfig until the first emission, and stops collecting upstream 5 s after
     * the last subscriber leaves.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = AppConfig()
        )
    /**
     * Key 0 is the cable, 1 the crawler and 2 the camera; a key is absent when no record exists
     * for that serial.
     */
    var usageStats: Map<Int, ComponentUsageEntity> by mutableStateOf(emptyMap())
        private set

    var cableSn by mutableStateOf("")
        private set
    var crawlerSn by mutableStateOf("")
        private set
    var cameraSn by mutableStateOf("")
        private set

    val cctvViewState: CctvViewState
        get() = cctvManager.viewState

    init {
        viewModelScope.launch {
            // Reload whenever any value that makes up a component serial changes
            snapshotFlow {
                val config = configManager.currConfig
                val info = cctvManager.viewState

                // distinctUntilChanged compares this list by value, so repeated emissions with the
                // same four values do not reload.
                listOf(
                    config.wifiName,
                    info.cableFirwareVersion,
                    info.crawlerUid,
                    config.cameraSerial
                )
            }
                .distinctUntilChanged()
                .collect { _ ->
                    loadUsageStats()
                }
        }
        // Runs independently of the first collector, so a usage update reloads even when no serial
        // changed.
        viewModelScope.launch {
            cctvManager.usageUpdateEvent.collect {
                loadUsageStats()
            }
        }
    }


    fun loadUsageStats() {
        // Runs asynchronously, so the serials and usageStats update after this call returns.
        viewModelScope.launch {
            val config = configManager.currConfig
            val state = cctvManager.viewState

            // Dashes and underscores are stripped from wifiName, and V and dots from the version,
            // which is appended. For example, "CAM-01" with "V1.2" gives "CAM01" + "12" =
            // "CAM0112".
            cableSn =
                config.wifiName.replace("-", "").replace("_", "") + state.cableFirwareVersion.ifEmpty { "CABLE_DEFAULT" }
                    .replace("V", "").replace(".", "")

            crawlerSn = state.crawlerUid.ifEmpty {
                "CRAWLER_DEFAULT"
            }

            // A non-empty cameraSerial wins; otherwise the PTZ version, for example "V2.0",
            // becomes "20" and cameraType is appended.
            cameraSn = configManager.currConfig.cameraSerial.ifEmpty {
                cctvViewState.ptzFirwareVersion.ifEmpty { "PTZ_DEFAULT" }.replace("V", "")
                    .replace(".", "") + configManager.currConfig.cameraType
            }

            // The map is built fully and then assigned once, so observers never see a partial
            // result.
            usageStats = buildMap {
                garnelioDao.getUsageStatsByMac(cableSn)?.let { put(0, it) }
                garnelioDao.getUsageStatsByMac(crawlerSn)?.let { put(1, it) }
                garnelioDao.getUsageStatsByMac(cameraSn)?.let { put(2, it) }
            }
        }
    }
}
