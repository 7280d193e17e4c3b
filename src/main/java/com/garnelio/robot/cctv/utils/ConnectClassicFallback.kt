/*
 * Handles a failed classic connection by reporting the failure with a message, then retrying the
 * same device over GATT.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice

/**
 * 经典蓝牙连接失败降级到 GATT
 */
internal class ConnectClassicFallback(
    private val helper: BluetoothHelper,
    private val device: BluetoothDevice
) {
    operator fun invoke() {
        helper.onConnectionStateListener?.invoke(device, false, "经典蓝牙连接失败，\u964D\u7EA7\u5230 BLE")
        helper.connectGatt(device)
    }
}
