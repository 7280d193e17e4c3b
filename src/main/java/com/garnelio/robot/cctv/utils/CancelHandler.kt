/*
 * A callback taking an optional Throwable; each call passes the shared registration flag, helper
 * and receiver reference to unregisterReceiver, then logs the cancellation with the session id.
 */
package com.garnelio.robot.cctv.utils

import android.content.BroadcastReceiver
import android.util.Log
import kotlin.jvm.internal.Ref

class CancelHandler(
    private val sessionId: String,
    private val receiverRegistered: Ref.BooleanRef,
    private val helper: BluetoothHelper,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        unregisterReceiver(this@CancelHandler.receiverRegistered, this@CancelHandler.helper, this@CancelHandler.receiver)
        Log.i("BluetoothHelper", "[$sessionId] 配对等待取消")
    }
}
