/*
 * Finds firmware files and runs SDK firmware upgrades, exposing the results as StateFlows. scan
 * fills bins in the background. upgrade checks the chosen file, sets upgradeState to Running,
 * feeds SDK progress into it and finishes with Success or Failed. Running also acts as a guard, so
 * upgrade and resetUpgradeState do nothing during a run. deviceState is read live from
 * CctvEventManager, so currentVersionOf reflects the device's latest reported versions.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alratia.cctvsdk.CctvFirmwareUtil
import com.garnelio.robot.cctv.data.local.FirmwareBin
import com.garnelio.robot.cctv.data.local.FirmwareBinScanner
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.utils.LogPlus

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class FirmwareUpgradeViewModel(
    private val cctvEventManager: CctvEventManager,
) : ViewModel() {

    private val _bins = MutableStateFlow<List<FirmwareBin>>(emptyList())
    val bins: StateFlow<List<FirmwareBin>> = _bins.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    private val _upgradeState = MutableStateFlow<UpgradeUiState>(UpgradeUiState.Idle)
    val upgradeState: StateFlow<UpgradeUiState> = _upgradeState.asStateFlow()

    /** 当前设备状态。*/
    val deviceState: CctvViewState get() = cctvEventManager.viewState

    /** 后台扫描固件文件。*/
    fun scan() {
        // A call made while a scan is flagged as running is dropped.
        if (_scanning.value) return
        viewModelScope.launch(Dispatchers.IO) {
            _scanning.value = true
            // Any exception from the scanner gives an empty list instead of an error.
            val found = runCatching { FirmwareBinScanner.scan() }.getOrDefault(emptyList())
            _bins.value = found
            _scanning.value = false
        }
    }

    /** 是否正在升级，用于防重入。*/
    val isUpgrading: Boolean
        get() = _upgradeState.value is UpgradeUiState.Running

    /**
     * 调 SDK 执行固件升级，进度与结果写入 upgradeState。
     */
    fun upgrade(bin: FirmwareBin, force: Boolean) {
        if (isUpgrading) return
        // A missing path, or one that is a directory, fails at once with code -3 and the file
        // name, without calling the SDK.
        if (!File(bin.path).let { it.exists() && it.isFile }) {
            _upgradeState.value = UpgradeUiState.Failed(-3, "固件文件不存在: ${bin.fileName}")
            return
        }
        // Sets Running at 0% before the coroutine starts, so the UI leaves Idle before the SDK
        // reports its first progress and a second call is already dropped by the guard.
        _upgradeState.value = UpgradeUiState.Running(0, "准备升级…")
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                CctvFirmwareUtil.getInstance().upgradeFirmware(
                    bin.path, bin.module.target, force,
                ) { percent, message ->
                    _upgradeState.value = UpgradeUiState.Running(percent.coerceIn(0, 100), message.orEmpty())
                }
            }.getOrElse { e ->
                LogPlus.e("固件升级异常: ${e.message}")
                -99
            }
            // 返回码 0 为成功，其余为失败
            _upgradeState.value = if (result == 0) {
                UpgradeUiState.Success("升级完成")
            } else {
                UpgradeUiState.Failed(result, resultMessage(result))
            }
        }
    }

    fun resetUpgradeState() {
        // Ignored while Running, so a reset cannot wipe a live progress display.
        if (!isUpgrading) _upgradeState.value = UpgradeUiState.Idle
    }

    /** 设备当前运行版本（取自 CctvViewState）。*/
    fun currentVersionOf(module: com.garnelio.robot.cctv.data.local.FirmwareModule): String =
        when (module) {
            com.garnelio.robot.cctv.data.local.FirmwareModule.CRAWLER -> deviceState.crawlerFirwareVersion
            com.garnelio.robot.cctv.data.local.FirmwareModule.PTZ -> deviceState.ptzFirwareVersion
            com.garnelio.robot.cctv.data.local.FirmwareModule.CABLE -> deviceState.cableFirwareVersion
        }

    /** 升级返回码 → 用户可读文案。*/
    private fun resultMessage(code: Int): String = when (code) {
        -1 -> "设备未连接"
        -2 -> "SDK 未初始化或包名异常"
        -3 -> "参数不合法"
        -4 -> "升级或标定任务忙"
        -5 -> "设备不支持"
        -6 -> "触发升级模式失败"
        -7 -> "升级失败"
        else -> "升级失败($code)"
    }
}
