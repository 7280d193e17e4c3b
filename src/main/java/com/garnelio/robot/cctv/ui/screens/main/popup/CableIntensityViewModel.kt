/*
 * Drives the cable reel and crawler clutch popup by sending commands through gamepadManager. Each
 * command treats a result of -1 as a disconnected device and shows a toast. The speed, tension and
 * auto-mode setters save the new value into the config only after the device accepts it, using a
 * copy of the latest config. configState exposes the saved config to the UI.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.utils.LogPlus

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class CableIntensityViewModel(
    private val configManager: ConfigManager,
    private val gamepadManager: GamepadManager,
    private val cctvManager: CctvEventManager,
) :
    ViewModel() {
    /**
     * Starts with a default AppConfig until configFlow emits, and stops collecting 5 seconds after
     * the last subscriber leaves.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = AppConfig()
    )
    /**
     * Read from cctvManager on every access, so each check below sees the manager's current state
     * rather than a stored copy.
     */
    val cctvViewState: CctvViewState get() = cctvManager.viewState
    fun switchClutch() {
        LogPlus.w("我点击了力和按钮===>${cctvViewState.crawlerClutchState}")
        // A clutch state of -1 or below is treated as no device, so no command is sent; otherwise
        // 0 becomes 1 and any other non-negative value becomes 0.
        if (cctvViewState.crawlerClutchState > -1) {
            val result = gamepadManager.setCrawlerClutch(if (cctvViewState.crawlerClutchState == 0) 1 else 0)
            if (result == -1) {
                R.string.device_disconnected.toast()
            }
        }else{
            R.string.device_disconnected.toast()
        }
    }

    //设置是否自动收线
    fun switchModel(bool: Boolean) {
        viewModelScope.launch {
            // The config is read before the command so the copy keeps every other field, and a
            // failed call returns before saving, leaving cableModel unchanged.
            val lastConfig = configManager.configState.first()
            val cableAuto = gamepadManager.setCableAuto(bool)
            if (cableAuto == -1) {
                R.string.device_disconnected.toast()
                return@launch
            }
            val config = lastConfig.copy(cableModel = bool)
            configManager.updateConfig(config)
        }
    }

    fun cableWire(action: Int = 0) {
        viewModelScope.launch {
            val lastConfig = configManager.configState.first()
            // Sends the stored cableSpeed with the given action but saves nothing; the log line
            // runs whether or not the call failed.
            val result = gamepadManager.setCableWire(action, lastConfig.cableSpeed)
            if (result == -1) {
                R.string.device_disconnected.toast()
            }
            LogPlus.w("我来收线车操作==>$action==>$result,,速度==>${lastConfig.cableSpeed},力度===${lastConfig.cableTension}")
        }
    }
    fun initTorque() {
    }
    //设置收线速度
    fun setCableSpeed(speed: Int) {
        viewModelScope.launch {
            val lastConfig = configManager.configState.first()
            // Sends action 0 with the new speed, and the speed is stored only if the result is not
            // -1.
            val result = gamepadManager.setCableWire(0, speed)
            if (result == -1) {
                R.string.device_disconnected.toast()
            }else{
                val config = lastConfig.copy(cableSpeed = speed)
                configManager.updateConfig(config)
            }
        }

    }

    //设置收线力度
    fun setCableTorque(torque: Int, b: Boolean) {
        viewModelScope.launch {
            val lastConfig = configManager.configState.first()
            LogPlus.w("我的信息===>${torque},,,b=$b")
            val result = gamepadManager.setCableTorque(torque)
            if (result == -1) {
                // b only controls whether the failure is toasted; on failure the stored tension
                // stays unchanged either way.
                if (b) R.string.device_disconnected.toast()
            } else {
                val config = lastConfig.copy(cableTension = torque)
                configManager.updateConfig(config)
            }
        }
    }
}
