package com.garnelio.robot.cctv.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 蓝牙手柄：扫描、配对、经典 / GATT 连接与 HID 状态。
 */
@SuppressLint("MissingPermission")
class BluetoothHelper(private val context: Context) {

    enum class ConnectType { NONE, CLASSIC, GATT }

    var onConnectionStateListener: ((BluetoothDevice, Boolean, String?) -> Unit)? = null
    var onConnectingListener: ((BluetoothDevice) -> Unit)? = null
    private var onDeviceFound: ((Pair<BluetoothDevice, Int>) -> Unit)? = null
    private var onDiscoveryState: ((Boolean) -> Unit)? = null
    private var onHidConnection: ((BluetoothDevice, Boolean) -> Unit)? = null
    private var onBondState: ((BluetoothDevice, Int) -> Unit)? = null

    @Volatile var activeSocket: BluetoothSocket? = null
    @Volatile var connectedDeviceAddress: String? = null
    @Volatile var currentConnectType = ConnectType.NONE
    private var gatt: BluetoothGatt? = null
    private var hidProxy: BluetoothProfile? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.device() ?: when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> return onDiscoveryState?.invoke(true) ?: Unit
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> return onDiscoveryState?.invoke(false) ?: Unit
                else -> return
            }
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt()
                    onDeviceFound?.invoke(device to WifiManager.calculateSignalLevel(rssi, 5))
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED ->
                    onBondState?.invoke(device, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR))
                HID_STATE_CHANGED ->
                    onHidConnection?.invoke(device, intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED)
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(HID_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(receiver, filter)
        adapter?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) { hidProxy = proxy }
            override fun onServiceDisconnected(profile: Int) { hidProxy = null }
        }, HID_HOST)
    }

    fun setOnDeviceFoundListener(listener: (Pair<BluetoothDevice, Int>) -> Unit) { onDeviceFound = listener }
    fun setOnDiscoveryStateListener(listener: (Boolean) -> Unit) { onDiscoveryState = listener }
    @JvmName("listenConnectionState")
    fun setOnConnectionStateListener(listener: (BluetoothDevice, Boolean, String?) -> Unit) { onConnectionStateListener = listener }
    fun setOnHidConnectionListener(listener: (BluetoothDevice, Boolean) -> Unit) { onHidConnection = listener }
    fun setOnBondStateListener(listener: (BluetoothDevice, Int) -> Unit) { onBondState = listener }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /** 外设大类，次类为游戏手柄或摇杆 */
    fun isGamepad(device: BluetoothDevice): Boolean {
        val cls = device.bluetoothClass ?: return false
        return cls.majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL && (cls.deviceClass and 0x0C) != 0
    }

    fun isHidConnected(address: String): Boolean =
        hidProxy?.connectedDevices?.any { it.address == address } == true

    fun getConnectedGamepads(): List<BluetoothDevice> = hidProxy?.connectedDevices.orEmpty().filter(::isGamepad)

    fun getBondedGamepads(): List<BluetoothDevice> = adapter?.bondedDevices.orEmpty().filter(::isGamepad)

    fun startDiscovery() { adapter?.startDiscovery() }
    fun stopDiscovery() { adapter?.cancelDiscovery() }
    fun isDiscovering(): Boolean = adapter?.isDiscovering == true

    fun safeGetName(device: BluetoothDevice): String =
        try { device.name ?: device.address } catch (e: SecurityException) { device.address }

    suspend fun disconnectAndConnect(device: BluetoothDevice, forceGatt: Boolean) {
        disconnectAll()
        DisconnectAndConnect(device, this, forceGatt)()
    }

    /** 等待配对广播，默认请求被拒时按设备类型改用指定传输方式再试一次 */
    suspend fun pairDevice(device: BluetoothDevice): BondResult {
        val sessionId = UUID.randomUUID().toString().take(8)
        return withTimeoutOrNull(PAIR_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val registered = Ref.BooleanRef()
                val pairReceiver = Ref.ObjectRef<BroadcastReceiver?>()
                pairReceiver.element = PairDeviceReceiver(device, sessionId, continuation, registered, this@BluetoothHelper, pairReceiver)
                context.registerReceiver(pairReceiver.element, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                registered.element = true
                continuation.invokeOnCancellation(CancelHandler(sessionId, registered, this@BluetoothHelper, pairReceiver))
                val accepted = try {
                    device.createBond() || fallbackTransport(device.type, false)?.let { createBond(device, it) } == true
                } catch (e: SecurityException) {
                    unregisterReceiver(registered, this@BluetoothHelper, pairReceiver)
                    continuation.resume(BondResult.PermissionDenied)
                    return@suspendCancellableCoroutine
                }
                if (!accepted && continuation.isActive) {
                    unregisterReceiver(registered, this@BluetoothHelper, pairReceiver)
                    continuation.resume(BondResult.RequestRejected)
                }
            }
        } ?: BondResult.ConfirmationTimeout
    }

    private fun createBond(device: BluetoothDevice, transport: BondTransport): Boolean = runCatching {
        val code = if (transport == BondTransport.LE) BluetoothDevice.TRANSPORT_LE else BluetoothDevice.TRANSPORT_BREDR
        device.javaClass.getMethod("createBond", Int::class.javaPrimitiveType).invoke(device, code) as Boolean
    }.getOrDefault(false)

    /** 经典蓝牙（SPP）连接，8 秒超时；失败时降级到 GATT */
    fun connectClassic(device: BluetoothDevice) {
        scope.launch {
            withContext(Dispatchers.Main) { ConnectClassicConnecting(this@BluetoothHelper, device)() }
            val socket = try {
                device.createRfcommSocketToServiceRecord(SPP_UUID)
            } catch (e: IOException) {
                withContext(Dispatchers.Main) { ConnectClassicFallback(this@BluetoothHelper, device)() }
                return@launch
            }
            val timeout = launch { closeSocketOnTimeout(socket) }
            try {
                socket.connect()
                timeout.cancel()
                activeSocket = socket
                connectedDeviceAddress = device.address
                currentConnectType = ConnectType.CLASSIC
                withContext(Dispatchers.Main) { ConnectClassicConnected(this@BluetoothHelper, device)() }
                watchSocketDisconnect(this@BluetoothHelper, socket, device)
            } catch (e: IOException) {
                timeout.cancel()
                closeSocket(socket)
                withContext(Dispatchers.Main) { ConnectClassicFallback(this@BluetoothHelper, device)() }
            }
        }
    }

    fun connectGatt(device: BluetoothDevice) {
        gatt?.close()
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                val connected = newState == BluetoothProfile.STATE_CONNECTED
                connectedDeviceAddress = if (connected) device.address else null
                currentConnectType = if (connected) ConnectType.GATT else ConnectType.NONE
                mainHandler.post {
                    if (connected) GattConnected(this@BluetoothHelper, g.device)() else GattDisconnected(this@BluetoothHelper, g.device)()
                }
            }
        })
    }

    fun unregister(receiver: BroadcastReceiver) {
        runCatching { context.unregisterReceiver(receiver) }
    }

    fun closeSocket(socket: BluetoothSocket?) {
        try { socket?.close() } catch (e: IOException) { LogPlus.w("BluetoothHelper", "close socket: ${e.message}") }
    }

    fun disconnectAll() {
        closeSocket(activeSocket)
        activeSocket = null
        gatt?.close()
        gatt = null
        connectedDeviceAddress = null
        currentConnectType = ConnectType.NONE
    }

    fun release() {
        disconnectAll()
        stopDiscovery()
        runCatching { context.unregisterReceiver(receiver) }
        hidProxy?.let { adapter?.closeProfileProxy(HID_HOST, it) }
        scope.cancel()
    }

    private fun Intent.device(): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

    companion object {
        /** BluetoothProfile.HID_HOST (hidden constant) and its state broadcast */
        private const val HID_HOST = 4
        private const val HID_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED"
        private const val PAIR_TIMEOUT_MS = 30_000L
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

/** 注销配对广播，只注销一次 */
fun unregisterReceiver(
    registered: Ref.BooleanRef,
    helper: BluetoothHelper,
    receiver: Ref.ObjectRef<BroadcastReceiver?>
) {
    if (!registered.element) return
    registered.element = false
    receiver.element?.let { helper.unregister(it) }
    receiver.element = null
}
