/*
 * Tells the helper's connecting listener that a classic connection attempt for the device has
 * begun.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice

/**
 * 经典蓝牙连接中
 */
internal class ConnectClassicConnecting(
    private val helper: BluetoothHelper,
    private val device: BluetoothDevice
) {
    operator fun invoke() {
        helper.onConnectingListener?.invoke(device)
    }
}
