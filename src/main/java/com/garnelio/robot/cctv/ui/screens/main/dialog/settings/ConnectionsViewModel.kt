/*
 * Keeps Compose state for nearby Bluetooth gamepads and Wi-Fi networks and drives connecting to
 * them. Bluetooth state enters through helper listeners registered only in initDT and through
 * setupBluetooth. setupBluetooth rebuilds bTListState from paired gamepads, puts the connected one
 * in viewState.bTDevice and then starts discovery. Wi-Fi state comes from startScanning, which
 * turns each scan batch into the current network in viewState.wifiDevice and a filtered list of
 * other networks. A connect attempt sets connectingDevice until a callback or dismissConnecting
 * clears it. Wi-Fi results are folded into viewState through withWifiConnectionResult on the main
 * thread, and release ends the helper and both jobs.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.cctv.utils.WifiConnectionResult
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.NetworkUtils
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.utils.BluetoothHelper
import com.garnelio.robot.cctv.utils.WifiConnectHelper
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.cctv.utils.wifiScanFlow
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.currWiFSsid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.annotation.KoinViewModel

/**
 * Wifi 连接结果 -> 对状态如何更新（两种情况都清除 connectingDevice）
 *   - 成功：wifiDevice.isConnected=true，密码框关闭，wificonfig=null
 *   - 不可用：弹出密码框，wificonfig=config
 */
fun ConnectState.withWifiConnectionResult(
    device: NetworkDevice,
    config: WifiEntity,
    result: WifiConnectionResult
) = when (result) {
    is WifiConnectionResult.Connected -> copy(
        connectingDevice = null,
        wifiDevice = device.copy(isConnected = true),
        showPassword = false,
        wificonfig = null
    )

    // Leaves the shown wifi unchanged and opens the password prompt for config.
    WifiConnectionResult.Unavailable -> {
        copy(
            connectingDevice = null,
            showPassword = true,
            wificonfig = config
        )
    }
}

/**
 * Koin supplies the config store, gamepad manager and DAO; everything else here is screen state
 * plus one Bluetooth helper.
 */
@KoinViewModel
class ConnectionsViewModel(
    private val configManager: ConfigManager,
    private val gamepadManager: GamepadManager,
    private val dao: GarnelioDao,
) : ViewModel() {

    /**
     * Shares the saved config while it is collected and keeps the upstream alive for 5 s after the
     * last collector leaves, so a quick re-subscription does not restart it; AppConfig() is the
     * value until the first emission.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AppConfig()
    )

    /**
     * The whole panel in one snapshot: fields change only by assigning a copy, which is what
     * Compose observes; the connected gamepad sits in bTDevice and the pending attempt in
     * connectingDevice.
     */
    var viewState by mutableStateOf(ConnectState())

    /**
     * Built on first use with the application context, so the listeners set in initDT and all
     * later calls share one helper until release.
     */
    val btHelper by lazy { BluetoothHelper(GarnelioApp.instance) }
    /**
     * Gamepads that are paired or discovered but not connected; the callbacks that add to it check
     * the MAC address first to avoid duplicates.
     */
    val bTListState = mutableStateListOf<NetworkDevice>()

    /**
     * Collector of gamepad-connection changes started by initDT and cancelled in release.
     */
    var btConnectJob: Job? = null

    var wifiJob: Job? = null

    /**
     * Wires every helper callback into bTListState and viewState and starts watching gamepad
     * connections; discovery, bonding and HID changes reach the state only after this has run.
     */
    fun initDT() {
        // device.first is the found BluetoothDevice and device.second the signal strength given to
        // the row.
        btHelper.setOnDeviceFoundListener { device ->
            val name = try { device.first.name ?: device.first.address } catch (e: SecurityException) { "Unknown" }
            if (btHelper.isGamepad(device.first)) {
                // Gamepads already connected over HID are skipped, just as setupBluetooth keeps
                // connected gamepads out of the list.
                if (btHelper.isHidConnected(device.first.address)) return@setOnDeviceFoundListener
                // Discovery can report one device several times, so a matching MAC address means
                // it is already listed.
                if (bTListState.any { it.bTDevice?.address == device.first.address }) {
                    return@setOnDeviceFoundListener
                }
                LogPlus.w("Game", "发现手柄: $name  ${device.first.address}")
                bTListState.add(
                    NetworkDevice(name, device.second, bTDevice = device.first)
                )
            } else {
                LogPlus.w("Game", "忽略非手柄设备: $name  ${device.first.address}")
            }
        }

        // 扫描状态
        btHelper.setOnDiscoveryStateListener { isScanning ->
            LogPlus.w("Game", if (isScanning) "扫描中..." else "扫描结束")
            // connectBt and refreshBluetoothScan read this flag to decide whether to stop
            // discovery first.
            viewState = viewState.copy(isBtScanning = isScanning)
        }

        // 连接状态
        btHelper.setOnConnectionStateListener { device, isConnected, error ->
            val name = try { device.name ?: device.address } catch (e: SecurityException) { device.address }
            val app = GarnelioApp.instance
            if (isConnected) {
                val message = app.getString(R.string.connected)
                "$name $message".toast()
            }
            else {
                // A blank error counts as no error, so the generic disconnected text is shown
                // instead.
                val errorMessage = error?.takeIf(String::isNotBlank)
                if (errorMessage != null) {
                    "$name：$errorMessage".toast()
                } else {
                    val message = app.getString(R.string.disconnected)
                    "$name $message".toast()
                }
            }
            // Progress is cleared only when the event concerns the device being connected; events
            // for other devices leave it in place.
            if (viewState.connectingDevice?.bTDevice?.address == device.address) {
                viewState = viewState.copy(connectingDevice = null)
            }
        }

        // HID 状态
        btHelper.setOnHidConnectionListener { device, isConnected ->
            applyHidConnectionState(device, isConnected)
            // Only a successful HID connect ends the attempt here; a HID disconnect leaves
            // connectingDevice as it is.
            if (isConnected && viewState.connectingDevice?.bTDevice?.address == device.address) {
                viewState = viewState.copy(connectingDevice = null)
            }
        }

        // 配对状态
        btHelper.setOnBondStateListener { device, bondState ->
            when (bondState) {
                // A newly bonded gamepad joins the list with a fixed strength of 4, unless it is
                // already HID-connected or already listed.
                BluetoothDevice.BOND_BONDED -> {
                    if (!btHelper.isGamepad(device)) return@setOnBondStateListener
                    if (btHelper.isHidConnected(device.address)) return@setOnBondStateListener
                    if (bTListState.any { it.bTDevice?.address == device.address }) return@setOnBondStateListener
                    val name = try { device.name ?: device.address } catch (e: SecurityException) { device.address }
                    bTListState.add(
                        NetworkDevice(name, signalStrength = 4, isConnected = false, bTDevice = device)
                    )
                }

                // Unpairing removes the device from the list and, if it was shown as connected,
                // from bTDevice as well.
                BluetoothDevice.BOND_NONE -> {
                    bTListState.removeAll { it.bTDevice?.address == device.address }
                    if (viewState.bTDevice?.bTDevice?.address == device.address) {
                        viewState = viewState.copy(bTDevice = null)
                    }
                }
            }
        }
        // Each emission rebuilds the Bluetooth state through refreshBluetoothScan and clears
        // connectingDevice, whichever device changed.
        btConnectJob = gamepadManager.isGamepadConnected.onEach {
            refreshBluetoothScan()
            dismissConnecting()
        }.launchIn(viewModelScope)
    }

    /**
     * On connect, a full refresh moves the device out of the list and into bTDevice. On
     * disconnect, the device leaves bTDevice and goes back to the list if it is still bonded and
     * recognised as a gamepad.
     */
    private fun applyHidConnectionState(device: BluetoothDevice, isConnected: Boolean) {
        val name = try {
            device.name ?: device.address
        } catch (e: SecurityException) {
            device.address
        }
        if (isConnected) {
            refreshBluetoothScan()
        } else {
            if (viewState.bTDevice?.bTDevice?.address == device.address) {
                viewState = viewState.copy(bTDevice = null)
            }
            if (device.bondState == BluetoothDevice.BOND_BONDED && btHelper.isGamepad(device)) {
                if (bTListState.any { it.bTDevice?.address == device.address }) return
                bTListState.add(NetworkDevice(name, signalStrength = 4, isConnected = false, bTDevice = device))
            }
        }
    }

    /**
     * Rebuilds Bluetooth state from the helper: the enabled flags, the connected gamepad, and the
     * paired gamepads that are not connected. With two gamepads connected, only the first appears
     * in bTDevice and neither appears in the list.
     */
    fun setupBluetooth() {
        // 获取并更新基础状态
        viewState = viewState.copy(
            bluetoothEnabled = btHelper.isBluetoothEnabled(),
            wifiOpened = NetworkUtils.getWifiEnabled()
        )

        // With Bluetooth off it stops here, so the list and bTDevice keep their old contents and
        // no discovery starts.
        if (!viewState.bluetoothEnabled) {
           return
        }

        val connectedGamepads = btHelper.getConnectedGamepads()

        val connectedDevice = connectedGamepads.firstOrNull()
        if (connectedDevice != null) {
            // 发现有手柄已连接，更新 UI
            val name = connectedDevice.name ?: connectedDevice.address
            viewState = viewState.copy(
                bTDevice = NetworkDevice(name, 4, true, bTDevice = connectedDevice)
            )
        } else {
            // With no gamepad connected the slot is cleared; the check skips a write when it is
            // already empty.
            if (viewState.bTDevice != null) {
                viewState = viewState.copy(bTDevice = null)
            }
        }

        // 获取所有已配对且未连接的手柄
        val connectedAddresses = connectedGamepads.map { it.address }.toSet()
        // The list is rebuilt from scratch, so entries added only by earlier discovery vanish
        // until discovery reports them again.
        bTListState.clear()
        val bondedGamepads = btHelper.getBondedGamepads()

        // Example: bonded A, B and C with B connected gives the list A and C, each with strength 4
        // and isConnected false.
        val availableAndPairedDevices = bondedGamepads
            .filter { it.address !in connectedAddresses }
            .map { device ->
                val name = device.name ?: device.address
                NetworkDevice(
                    name = name,
                    signalStrength = 4,
                    isConnected = false,
                    bTDevice = device
                )
            }

        bTListState.addAll(availableAndPairedDevices)

        LogPlus.e("Game", "已配对手柄数量: ${bondedGamepads.size}, 已连接: ${connectedAddresses.size}")

        // Devices found from here on arrive through the found-device listener set in initDT.
        btHelper.startDiscovery()
    }


    /**
     * Rows without a BluetoothDevice are ignored. connectingDevice is set before the coroutine so
     * the UI shows progress at once; the connection callbacks or dismissConnecting clear it.
     */
    fun connectBt(device: NetworkDevice) {
        val btDevice = device.bTDevice ?: return

        viewState = viewState.copy(connectingDevice = device)

        viewModelScope.launch {
            // The state flag and the helper are both checked because they can disagree. If either
            // shows a scan, discovery is stopped and given 500 ms, since an active scan slows
            // Bluetooth connections.
            if (viewState.isBtScanning || btHelper.isDiscovering()) {
                btHelper.stopDiscovery()
                delay(500)
            }

            btHelper.disconnectAndConnect(btDevice, false)
        }
    }

    fun dismissConnecting() {
        viewState = viewState.copy(
            connectingDevice = null
        )
    }

    /** 重新拉取已配对与连接状态并开始扫描 */
    fun refreshBluetoothScan() {
        if (!btHelper.isBluetoothEnabled()) return
        // A running discovery is stopped here; setupBluetooth starts a fresh one after re-reading
        // paired and connected devices.
        if (viewState.isBtScanning) {
            btHelper.stopDiscovery()
        }
        setupBluetooth()
    }

    /**
     * Asks the helper to disconnect all devices, not only the one passed in.
     */
    fun disConnectBt(device: NetworkDevice) {
        btHelper.disconnectAll()
    }

    /**
     * Stops helper work and both jobs; the Wi-Fi scan collector from startScanning runs in
     * viewModelScope and ends only when the ViewModel is cleared.
     */
    fun release() {
        btHelper.release()
        wifiJob?.cancel()
        btConnectJob?.cancel()
    }


    /**
     * Saves on viewModelScope; configState shows the change once configFlow emits it.
     */
    fun updateConfig(config: AppConfig) {
        viewModelScope.launch {
            configManager.updateConfig(config)
        }
    }

    /**
     * Nearby networks whose SSID starts with one of the accepted prefixes, leaving out the network
     * the phone is on.
     */
    val wifiListState = mutableStateListOf<NetworkDevice>()

    /**
     * Collects Wi-Fi scan batches for as long as viewModelScope lives. Each batch refreshes
     * wifiOpened, updates wifiDevice when the current SSID is in the batch, and replaces
     * wifiListState with the other prefix-matched networks. Each call starts another collector.
     */
    fun startScanning(
        context: Context
    ) {
        viewModelScope.launch {
            context.wifiScanFlow()
                .collect { scanResults ->
                    val wifiEnabled = NetworkUtils.getWifiEnabled()
                    viewState = viewState.copy(wifiOpened = wifiEnabled)
                    // With Wi-Fi off, both the list and the current network are cleared.
                    if (!wifiEnabled) {
                        withContext(Dispatchers.Main) {
                            wifiListState.clear()
                        }
                        viewState = viewState.copy(wifiDevice = null)
                    }
                    LogPlus.e("我来了获取了WiFiList==>${scanResults.size}")
                    val CurrWifi = GarnelioApp.instance.currWiFSsid()
                    val dsDevice = mutableListOf<ScanResult>()
                    scanResults.forEach { item ->
                        if (item.SSID == CurrWifi) {
                            // Maps the RSSI in dBm to a level from 0 to 4.
                            val level = WifiManager.calculateSignalLevel(item.level, 5)
                            viewState = viewState.copy(
                                wifiDevice = NetworkDevice(
                                    name = item.SSID,
                                    signalStrength = level,
                                    isConnected = true,
                                    wifiDevice = item,
                                    capabilities = item.capabilities,
                                    bssid = item.BSSID
                                )
                            )
                        }
                        // The prefix check ignores case: "drum_01" and "DRC-7" pass, while
                        // "Office" does not.
                        val result = (item.SSID.startsWith("dSender", ignoreCase = true) ||
                                item.SSID.startsWith("Drum", ignoreCase = true) ||
                                item.SSID.startsWith("DRC", ignoreCase = true))
                        if (result) {
                            // The current network is already shown as wifiDevice, so it is kept
                            // out of the list.
                            if (item.SSID != CurrWifi){
                                dsDevice.add(item)
                            }
                        }
                    }
                    val newList = dsDevice.map { scanResult ->
                        val level = WifiManager.calculateSignalLevel(scanResult.level, 5)
                        NetworkDevice(
                            name = scanResult.SSID,
                            signalStrength = level,
                            isConnected = scanResult.SSID == CurrWifi,
                            wifiDevice = scanResult,
                            bssid = scanResult.BSSID
                        )
                    }.sortedByDescending { it.isConnected }
                    // The list is replaced in one main-thread step, dropping everything from the
                    // previous batch.
                    withContext(Dispatchers.Main) {
                        wifiListState.clear()
                        wifiListState.addAll(newList)
                    }
                }
        }
    }

    /**
     * Runs on IO. It takes the first stored entity for this SSID, or a new WifiEntity built from
     * the SSID alone, and sends the result through applyWifiConnectionResult.
     */
    fun connectWifi(device: NetworkDevice) {
        viewModelScope.launch(Dispatchers.IO) {
            val currentWifi = dao.getWifiConfig(device.name).firstOrNull() ?: WifiEntity(device.name)

            WifiConnectHelper.connectWithSpecifier(
                context = GarnelioApp.instance,
                config = currentWifi,
                dao = dao
            ) { result ->
                applyWifiConnectionResult(device, currentWifi, result)
            }
        }
    }

    /**
     * Retries with the entity edited in the password prompt and does nothing when no prompt config
     * is pending. Unlike the other overload, it calls the helper on the caller's thread.
     */
    fun connectWifi() {
        val device = viewState.wificonfig ?: return
        LogPlus.w("我来连接Wifi===>${device.ssid}")
        // The listed entry is reused so its BSSID can pick the row to remove on success; otherwise
        // a bare entry with the SSID and strength 0 is used.
        val composantDevice = wifiListState.firstOrNull { it.name == device.ssid }
            ?: NetworkDevice(name = device.ssid, signalStrength = 0)
        WifiConnectHelper.connectWithSpecifier(
            context = GarnelioApp.instance,
            config = device,
            dao = dao
        )
        { result ->
            applyWifiConnectionResult(composantDevice, device, result)
        }
    }

    /**
     * Switches to Main before touching Compose state, because results can arrive from IO or from a
     * helper thread.
     */
    private fun applyWifiConnectionResult(
        device: NetworkDevice,
        config: WifiEntity,
        result: WifiConnectionResult
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            viewState = viewState.withWifiConnectionResult(device, config, result)
            // On success the network leaves the list, matched by BSSID when it has one; with a
            // blank BSSID and the name Drum1, every entry named Drum1 is removed.
            if (result is WifiConnectionResult.Connected) {
                wifiListState.removeAll { existing ->
                    if (device.bssid.isNotBlank()) {
                        existing.bssid == device.bssid
                    } else {
                        existing.name == device.name
                    }
                }
            }
        }
    }

    /**
     * Hides the prompt but keeps wificonfig, so the typed password stays until it is replaced.
     */
    fun closeInputDialog() {
        viewState = viewState.copy(showPassword = false)
    }
    /**
     * Does nothing without a pending config; otherwise it stores a copy with the new password for
     * connectWifi() to use.
     */
    fun updateWifiPassword(text: String) {
        viewState.wificonfig?.let {
            val newWifiEntity = it.copy(password = text)
            LogPlus.e("wifi==${newWifiEntity.ssid}")
            viewState = viewState.copy(
                wificonfig = newWifiEntity
            )
        }
    }


    /**
     * Delegates to WifiConnectHelper with the application context and changes no state here
     * directly.
     */
    fun disconnectWifi() {
        WifiConnectHelper.disconnect(GarnelioApp.instance)
    }
}
