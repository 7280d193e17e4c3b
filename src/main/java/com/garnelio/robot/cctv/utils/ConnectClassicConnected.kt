/*
 * Reports a successful classic Bluetooth connection for one device to the helper's
 * connection-state listener.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice

/**
 * 经典蓝牙连接成功
 */
internal class ConnectClassicConnected(
    private val helper: BluetoothHelper,
    private val device: BluetoothDevice
) {
    operator fun invoke() {
        helper.onConnectionStateListener?.invoke(device, true, null)
    }
}
