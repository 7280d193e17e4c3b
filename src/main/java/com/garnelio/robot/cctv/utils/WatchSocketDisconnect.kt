/*
 * Blocks reading the socket only to detect its end, discarding the bytes. The loop stops on scope
 * cancellation, a disconnected socket, end of stream or a read error. If this socket is still the
 * helper's active one, the connection fields are then reset and the listener is told on the main
 * thread. The socket is passed to closeSocket in every case.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.watchSocketDisconnect(
    helper: BluetoothHelper,
    socket: BluetoothSocket,
    device: BluetoothDevice
) {
    val buffer = ByteArray(64)

    try {
        // isActive is only rechecked between reads, so a blocked read does not end on
        // cancellation.
        while (isActive && socket.isConnected) {
            val bytesRead = socket.inputStream.read(buffer) // 阻塞等待数据

            if (bytesRead == -1) {
                // Socket 被远端关闭
                break
            }
        }
    } catch (e: IOException) {
        // 手柄关机 / 超距
        Log.d("BluetoothHelper", "Socket 断开（手柄关机 / 超距）")
    } finally {
        // The identity check keeps a watcher for a replaced socket from clearing the newer
        // connection.
        if (helper.activeSocket == socket) {
            helper.activeSocket = null
            helper.connectedDeviceAddress = null
            helper.currentConnectType = BluetoothHelper.ConnectType.NONE
            // NonCancellable lets the notification run even when the watching coroutine was
            // cancelled.
            withContext(NonCancellable + Dispatchers.Main) {
                helper.onConnectionStateListener?.invoke(device, false, null)
            }
        }
        helper.closeSocket(socket)
    }
}
