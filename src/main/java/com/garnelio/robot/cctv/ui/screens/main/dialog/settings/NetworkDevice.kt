package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.bluetooth.BluetoothDevice
import android.net.wifi.ScanResult

// 网络设备数据类
data class NetworkDevice(
    val name: String,
    val signalStrength: Int,
    val isConnected: Boolean = false,
    val bTDevice: BluetoothDevice?=null,
    val wifiDevice: ScanResult?=null,
    val capabilities: String ="",
    val bssid: String =""
)
