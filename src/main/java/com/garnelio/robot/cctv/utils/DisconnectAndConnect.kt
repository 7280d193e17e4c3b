/*
 * Pairs the device if it is not yet bonded, then connects it over classic Bluetooth or GATT. A
 * bond result other than Bonded is reported as a failure on the main thread and ends the call
 * without connecting; forceGatt skips the device-type choice.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice

import com.garnelio.robot.pipecrawler.utils.LogPlus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 必要时先配对,然后执行实际连接逻辑
 */
internal class DisconnectAndConnect(
    private val newDevice: BluetoothDevice,
    private val helper: BluetoothHelper,
    private val forceGatt: Boolean
) {
    suspend operator fun invoke() {
        val device = newDevice
        // 1. 如果未配对，先配对
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            LogPlus.w("BluetoothHelper", "\u8BBE\u5907\u672A\u914D\u5BF9，\u5F00\u59CB\u914D\u5BF9: ${helper.safeGetName(device)}")
            val result = helper.pairDevice(device)
            if (result != BondResult.Bonded) {
                val error = bondFailureMessage(result)
                LogPlus.e("BluetoothHelper", "\u914D\u5BF9流程结束: $error")
                withContext(Dispatchers.Main) {
                    helper.onConnectionStateListener?.invoke(device, false, error)
                }
                return
            }
            LogPlus.w("BluetoothHelper", "\u914D\u5BF9成功，\u51C6\u5907\u8FDE接")
            // After a fresh bond, waits one second before connecting; delay suspends the coroutine
            // instead of blocking the thread.
            delay(1000) // 配对后延迟
        }

        // 2. 实际连接
        if (forceGatt) {
            withContext(Dispatchers.Main) { helper.connectGatt(device) }
        } else {
            // Classic, dual-mode and unknown types use connectClassic on the current context;
            // every other type, such as LE, uses GATT.
            if (device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.type == BluetoothDevice.DEVICE_TYPE_DUAL || device.type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                helper.connectClassic(device)
            } else {
                withContext(Dispatchers.Main) { helper.connectGatt(device) }
            }
        }
    }
}
