/*
 * Reports a GATT disconnection to the connection-state listener; device must be non-null, since !!
 * throws otherwise.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice

/**
 * GATT 连接状态回调:断开
 */
internal class GattDisconnected(
    private val helper: BluetoothHelper,
    private val device: BluetoothDevice?
) {
    operator fun invoke() {
        helper.onConnectionStateListener?.invoke(device!!, false, null)
    }
}
