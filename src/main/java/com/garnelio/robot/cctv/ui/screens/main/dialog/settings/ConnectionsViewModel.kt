package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.cctv.utils.WifiConnectionResult

/**
 * Wifi 连接结果 -> 对状态如何更新（两种情况都清除 currentConnectWifi）
 *   - 成功：device.isConnected=true，isListScanning=false，needInputPasswordWifi=null
 *   - 不可用：isListScanning=true，needInputPasswordWifi=config
 */
fun ConnectState.withWifiConnectionResult(
    device: NetworkDevice,
    config: WifiEntity,
    result: WifiConnectionResult
) = when (result) {
    is WifiConnectionResult.Connected -> copy(
        currentConnectWifi = null,
        device = device.copy(isConnected = true),
        isListScanning = false,
        needInputPasswordWifi = null
    )

    // Leaves device unchanged, turns scanning back on, and stores config as the wifi that needs a
    // password.
    WifiConnectionResult.Unavailable -> {
        copy(
            currentConnectWifi = null,
            isListScanning = true,
            needInputPasswordWifi = config
        )
    }
}
