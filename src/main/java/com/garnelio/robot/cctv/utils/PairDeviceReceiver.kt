/*
 * Turns bond-state broadcasts into a BondResult for a suspended pairing call. Each broadcast is
 * filtered to the watched device and its state change is mapped to a result. A final result
 * unregisters through the shared flag and receiver reference, then resumes the continuation.
 */
package com.garnelio.robot.cctv.utils

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class PairDeviceReceiver(
    private val device: BluetoothDevice,
    private val sessionId: String,
    private val continuation: CancellableContinuation<BondResult>,
    private val receiverRegistered: Ref.BooleanRef,
    private val helper: BluetoothHelper,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // API 33 added the typed getParcelableExtra overload; older versions use the deprecated
        // untyped one.
        val BroadcastReceiverDevice: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

        // A missing device extra gives a null address, so that broadcast is ignored like one for
        // any other device.
        if (BroadcastReceiverDevice?.address != this.device.address) return

        val state = intent.getIntExtra(
            BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR
        )
        val prevState = intent.getIntExtra(
            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
            BluetoothDevice.ERROR
        )

        Log.i("BluetoothHelper", "[$sessionId] Bond 状态: $prevState -> $state")

        val BroadcastReceiverResult: BondResult? = when (state) {
            BluetoothDevice.BOND_BONDED -> BondResult.Bonded
            // BOND_NONE counts as a failure only right after BOND_BONDING, as in a logged change
            // of 11 -> 10. Other states, including the ERROR default for missing extras, keep
            // waiting.
            BluetoothDevice.BOND_NONE -> if (prevState == BluetoothDevice.BOND_BONDING) BondResult.AuthenticationFailed // 配对中断
            else null
            else -> null
        }

        // The isActive check prevents a second resume, which would throw.
        if (BroadcastReceiverResult != null && continuation.isActive) {
            unregisterReceiver(this@PairDeviceReceiver.receiverRegistered, this@PairDeviceReceiver.helper, this@PairDeviceReceiver.receiver)
            continuation.resume(BroadcastReceiverResult)
        }
    }
}
