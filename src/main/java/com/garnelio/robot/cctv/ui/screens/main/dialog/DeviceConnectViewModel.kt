/*
 * ViewModel for the device-connect dialog. It collects a WiFi scan flow, keeps only networks whose
 * SSID starts with "dSender" or "Drum" (case-insensitive) and publishes them to a snapshot list.
 * connectWifi(device) loads saved credentials from the dao, or builds a bare WifiEntity, and
 * passes them to WifiConnectHelper.connectWithSpecifier. Every result goes through
 * applyWifiConnectionResult, which either marks the connected row or opens the password dialog
 * with the config stored in view state. Password edits change that stored config, and the
 * no-argument connectWifi retries with it; both connect paths share isLoading.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.NetworkDevice
import com.garnelio.robot.cctv.utils.WifiConnectHelper
import com.garnelio.robot.cctv.utils.WifiConnectionResult
import com.garnelio.robot.cctv.utils.wifiScanFlow
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.currWiFSsid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import org.koin.android.annotation.KoinViewModel

/**
 * 设备连接对话框 ViewModel。
 *
 * - 负责 WiFi 扫描/连接与输入密码后的“补连接”流程。
 * - 统一通过 [WifiConnectHelper.connectWithSpecifier] 发起连接。
 */
@KoinViewModel
class DeviceConnectViewModel(
    private val dao: GarnelioDao
) : ViewModel() {

    /**
     * Each change replaces the whole DevConnectState through copy, so readers of getViewState see
     * one snapshot value per update.
     */
    private val viewStateHolder = mutableStateOf(DevConnectState())

    /** WiFi 列表：以 Compose SnapshotStateList 驱动刷新。 */
    val wifiListState = mutableStateListOf<NetworkDevice>()

    private fun setViewState(state: DevConnectState) {
        viewStateHolder.value = state
    }

    fun getViewState(): DevConnectState = viewStateHolder.value

    /** 是否处于“连接中”状态。 */
    var isLoading by mutableStateOf(false)

    /** 当前扫描收集任务。 */
    private var scanJob: Job? = null

    /** 启动系统 WiFi 扫描并更新到 [wifiListState]。 */
    fun startScanning(context: Context) {
        // Cancelling the earlier collector first means only one scan job writes to wifiListState,
        // even if startScanning is called again.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            context.wifiScanFlow().collect { updatedList ->
                LogPlus.e("我来了获取了WiFiList==>"+updatedList.size)
                // Read once per scan emission, so each row's connected flag reflects the SSID at
                // the moment that list arrived.
                val currWiFSsid = GarnelioApp.instance.currWiFSsid()
                // calculateSignalLevel with 5 levels yields 0 to 4. Sorting descending on
                // isConnected puts the connected row (true) first and keeps scan order for the
                // rest, because the sort is stable.
                val finalList =updatedList.filter { scanResult->
                    scanResult.SSID.startsWith("dSender", true)||scanResult.SSID.startsWith("Drum", true)

                }.map { scanResult->
                    NetworkDevice(scanResult.SSID,
                        signalStrength = WifiManager.calculateSignalLevel(scanResult.level,5),
                        isConnected = scanResult.SSID==currWiFSsid,
                        wifiDevice =scanResult,
                        bssid = scanResult.BSSID)
                }.sortedByDescending { it.isConnected }
                // wifiListState is read by the UI, so clear and addAll run on the main thread and
                // swap the whole list.
                withContext(Dispatchers.Main){
                    wifiListState.clear()
                    wifiListState.addAll(finalList)
                }

            }

        }
    }

    /**
     * 连接 WiFi。
     *
     * 流程：
     * 1) 若未连接则进入 loading
     * 2) 在 IO 线程查询 DB 中是否已有保存的 [WifiEntity]
     * 3) 调用 [WifiConnectHelper.connectWithSpecifier] 发起连接请求
     * 4) 根据结果更新 UI：若 Unavailable 则弹出对话框收集密码
     */
    fun connectWifi(device: NetworkDevice) {
        // Tapping an already-connected device still issues a connect request but shows no loading
        // indicator.
        if(!device.isConnected){
            isLoading = true
        }
        viewModelScope.launch(Dispatchers.IO) {
            //先从db获取
            val wifiDb = dao.getWifiConfig(device.name).firstOrNull()
            val mWifiEntity = wifiDb ?: WifiEntity(device.name)
            //通过系统方式连接
            WifiConnectHelper.connectWithSpecifier(
                    context = GarnelioApp.instance,
                    config = mWifiEntity,
                    dao = dao
                ) { result ->
                    applyWifiConnectionResult(device, mWifiEntity, result)
                }
        }
    }

    /** 输入对话框确认后，使用当前在 [DevConnectState.wificonfig] 里编辑中的 WiFi 凭据再次尝试连接。 */
    fun connectWifi() {
        // Returns without touching isLoading when no dialog config is being edited.
        val config = getViewState().wificonfig ?: return
        LogPlus.w("我来连接Wifi===>"+config.ssid)

        // Falls back to a placeholder with signal 0 and not connected if the SSID has left the
        // scanned list.
        val device = wifiListState.firstOrNull { it.name == config.ssid } ?: NetworkDevice(config.ssid, 0, false)
        isLoading = true
        WifiConnectHelper.connectWithSpecifier(
                context = GarnelioApp.instance,
                config = config,
                dao = dao
            ) { result ->
                applyWifiConnectionResult(device, config, result)
            }
    }

    /**
     * 将连接结果反映到 UI 状态上。
     *
     * - Connected：更新列表项为已连接，并关闭 loading / 对话框
     * - Unavailable：关闭 loading 并展示密码输入对话框
     */
    private fun applyWifiConnectionResult(
        device: NetworkDevice,
        config: WifiEntity,
        result: WifiConnectionResult
    ) {
        // The callback thread is not fixed, so state changes move to Main. isLoading is cleared
        // for both outcomes.
        viewModelScope.launch(Dispatchers.Main) {
            isLoading = false
            when (result) {
                is WifiConnectionResult.Connected -> {
                    // 有 BSSID 时按 BSSID 匹配，否则按名称匹配
                    val index = wifiListState.indexOfFirst {
                        if (device.bssid.isNotBlank()) it.bssid == device.bssid else it.name == device.name
                    }

                    // Clears every other connected flag so at most one row is marked. For example,
                    // with [A connected, B] and B connecting, index is 1, so A becomes false and B
                    // becomes true. If index is -1, all flags are cleared.
                    for (i in wifiListState.indices) {
                        if (i != index && wifiListState[i].isConnected) {
                            wifiListState[i] = wifiListState[i].copy(isConnected = false)
                        }
                    }
                    if (index >= 0) {
                        wifiListState[index] = wifiListState[index].copy(isConnected = true)
                    }
                    // Clearing wificonfig makes the no-argument connectWifi a no-op until the next
                    // Unavailable result.
                    setViewState(getViewState().copy(showPassword = false, wificonfig = null))
                }

                WifiConnectionResult.Unavailable -> {
                    // Keeps the attempted config so that updateWifiPassword and the retry work on
                    // it.
                    setViewState(getViewState().copy(showPassword = true, wificonfig = config))
                }
            }
        }
    }

    /** 关闭密码输入对话框。 */
    fun closeInputDialog() {
        // Only hides the dialog and leaves wificonfig in place.
        setViewState(getViewState().copy(showPassword = false))
    }

    /** 更新输入对话框中的 WiFi 密码。 */
    fun updateWifiPassword(text: String) {
        // Does nothing when no config is being edited.
        val config =  getViewState().wificonfig?.copy(password = text)
        if (config == null) return
        LogPlus.e("wifi=="+config.ssid)
        setViewState(getViewState().copy(wificonfig = config))
    }
}
