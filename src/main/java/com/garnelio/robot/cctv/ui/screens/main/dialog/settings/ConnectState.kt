/*
 * Immutable UI state for the connection settings: Bluetooth and Wi-Fi flags, the selected and
 * connecting devices, and a saved Wi-Fi entry, all defaulting to off or none.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import com.garnelio.robot.cctv.data.local.entity.WifiEntity

data class ConnectState(
    val bluetoothEnabled: Boolean = false,
    val bTDevice: NetworkDevice? = null, // 选中的蓝牙设备
    val isBtScanning: Boolean = false,

    val connectingDevice: NetworkDevice? = null,

    val wifiOpened: Boolean = false,
    val wifiDevice: NetworkDevice? = null, // 选中的 Wi-Fi 设备
    val showPassword: Boolean = false,
    val wificonfig: WifiEntity? = null
)
