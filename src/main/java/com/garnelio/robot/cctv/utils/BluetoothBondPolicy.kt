/*
 * Decides which bonding transport to retry with, and turns each bond result into a user message.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice

/**
 * Returns null when the default request was accepted, since no retry is needed. Otherwise it picks
 * a transport from the device type, and returns null for any type it does not recognise.
 */
fun fallbackTransport(deviceType: Int, defaultRequestAccepted: Boolean): BondTransport? = when {
    defaultRequestAccepted -> null
    deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN ||
        deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC -> BondTransport.BREDR
    deviceType == BluetoothDevice.DEVICE_TYPE_LE -> BondTransport.LE
    // Dual-mode devices are retried over BR/EDR, like classic and unknown ones.
    deviceType == BluetoothDevice.DEVICE_TYPE_DUAL -> BondTransport.BREDR
    else -> null
}

fun bondFailureMessage(result: BondResult): String = when (result) {
    // A successful bond has no failure text, so it maps to an empty string.
    BondResult.Bonded -> ""
    BondResult.PermissionDenied -> "缺少附近设备连接权限"
    BondResult.RequestRejected -> "系统未接受配对请求"
    BondResult.AuthenticationFailed -> "手柄认证失败或配对被取消"
    BondResult.ConfirmationTimeout -> "配对确认未完成，请检查系统通知或蓝牙设置"
    BondResult.Cancelled -> "配对已取消"
}
