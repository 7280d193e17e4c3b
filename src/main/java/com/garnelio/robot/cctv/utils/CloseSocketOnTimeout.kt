/*
 * Waits 8000 ms, then logs and closes the socket, ignoring IOException; if the caller is cancelled
 * during the delay, the socket is not closed here.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.delay

internal suspend fun closeSocketOnTimeout(socket: BluetoothSocket) {
    delay(8000L)

    Log.w("BluetoothHelper", "连接超时，主动关闭 Socket")

    try {
        socket.close()
    } catch (e: IOException) {
        // 忽略关闭异常
    }
}
