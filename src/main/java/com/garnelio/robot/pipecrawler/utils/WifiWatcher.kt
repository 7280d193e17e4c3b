/*
 * Reports whether this device's IPv4 subnet is reachable over Wi-Fi or Ethernet, and forwards SSID
 * readings to WifiSsidTracker. start registers a Wi-Fi/Ethernet network callback and a Wi-Fi state
 * broadcast receiver, then runs refresh to scan networks that already exist. Every network event
 * ends in updateDeviceNetwork, which keeps readyDeviceNetworks as the set of networks holding an
 * address under subnetPrefix. onAvailable fires when a network first enters that set, and onLost
 * fires when the last one leaves it. stop unregisters both listeners and empties the set without
 * calling onLost.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap

/**
 * 网络变化监听器
 * 监听 WiFi 和以太网的连接/断开状态，自动过滤出设备主网段上的连接。
 * 当设备网段可用性变化时触发回调，并在 Android 12+ 上跟随定位权限状态补采 SSID。
 */
class WifiWatcher(
    private val context: Context,
    /**
     * 判定设备相关的 IPv4 网段前缀（如 "192.168.110." 或 "192.168.110"）。
     * 仅与该网段匹配的连接视作有效。
     */
    private val deviceIpPrefix: String,
    /**
     * 当至少一个设备主网段可用时回调。
     */
    private val onAvailable: () -> Unit,
    /**
     * 该网段上的所有连接均不可用时回调
     */
    private val onLost: () -> Unit,
    /**
     * 交给 WifiSsidTracker 的 SSID 变化回调
     */
    private val onSsidChanged: (String) -> Unit
) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
    private val ssidTracker = WifiSsidTracker(onSsidChanged)

    // 标准化网段前缀，确保以点结尾，便于简易前缀匹配
    private val subnetPrefix = if (deviceIpPrefix.endsWith('.')) deviceIpPrefix else "$deviceIpPrefix."

    // 记录已拿到设备网段地址的网络
    private val readyDeviceNetworks = ConcurrentHashMap.newKeySet<Network>()

    /**
     * Built once, so that start and stop register and unregister the same instance;
     * createNetworkCallback picks the subclass by SDK level.
     */
    private val networkCallback = createNetworkCallback()

    // 监听 Wi-Fi 网络状态变化广播
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action != WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                return
            }

            val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
            // Only a connected state triggers an SSID read; a disconnect is left to the network
            // callback's onLost path.
            if (networkInfo?.isConnected == true) {
                // 连接后主动同步一次 SSID
                syncSsid()
            }
        }
    }

    // Android 12+ 使用 FLAG_INCLUDE_LOCATION_INFO，使回调中的 WifiInfo 可携带 SSID
    private inner class LocationAwareNetworkCallback : ConnectivityManager.NetworkCallback(
        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
    ) {
        override fun onAvailable(network: Network) {
            handleAvailable(network)
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            handleCapabilitiesChanged(network, caps)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            handleLinkPropertiesChanged(network, linkProperties)
        }

        override fun onLost(network: Network) {
            handleLost(network)
        }
    }

    // Android 12以下不支持FLAG_INCLUDE_LOCATION_INFO,退回NetworkCallback
    private inner class LegacyNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handleAvailable(network)
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            handleCapabilitiesChanged(network, caps)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            handleLinkPropertiesChanged(network, linkProperties)
        }

        override fun onLost(network: Network) {
            handleLost(network)
        }
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        // Build.VERSION_CODES.S is API 31, the first level that accepts
        // FLAG_INCLUDE_LOCATION_INFO.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationAwareNetworkCallback()
        } else {
            LegacyNetworkCallback()
        }
    }

    private fun handleAvailable(network: Network) {
        // The SSID is read before the subnet check, so the tracker is updated even for a network
        // that never matches the device subnet.
        syncSsid()
        updateDeviceNetwork(network)
    }

    private fun handleCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // Android 10+ 直接从 transportInfo 读取 SSID，更低版本主动读取一次 WifiInfo
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A transportInfo that is not a WifiInfo hands null to the tracker.
                ssidTracker.observe((caps.transportInfo as? WifiInfo)?.ssid)
            } else {
                syncSsid()
            }
        }
        updateDeviceNetwork(network)
    }

    private fun handleLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        updateDeviceNetwork(network, linkProperties)
    }

    private fun handleLost(network: Network) {
        // remove returns true only for a tracked network, so losing an unrelated network or a
        // repeated onLost does nothing. With Wi-Fi and Ethernet both ready, losing Wi-Fi leaves
        // one entry and fires no callback.
        if (readyDeviceNetworks.remove(network) && readyDeviceNetworks.isEmpty()) {
            LogPlus.e("WifiWatcher: 设备网段丢失")
            // 清空 SSID
            ssidTracker.clear()
            onLost.invoke()
        }
    }

    /**
     * 主动检查所有网络，存在设备网段地址时回调 onAvailable。
     */
    fun refresh() {
        syncSsid()
        // Passing notifyWhenReady = false lets onAvailable fire once after the loop. It fires
        // whenever any network qualifies, even one already in the set, so each refresh can repeat
        // it.
        var hasAvailableDeviceNetwork = false
        for (network in connectivityManager.allNetworks) {
            if (updateDeviceNetwork(network, notifyWhenReady = false)) {
                hasAvailableDeviceNetwork = true
            }
        }
        if (hasAvailableDeviceNetwork) {
            onAvailable.invoke()
        }
    }

    private fun updateDeviceNetwork(
        network: Network,
        linkProperties: LinkProperties? = null,
        notifyWhenReady: Boolean = true
    ): Boolean {
        // A null result means the network is unknown to ConnectivityManager; the method then
        // returns without touching the set.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        val supportsTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        if (!supportsTransport) {
            return false
        }

        val properties = linkProperties ?: connectivityManager.getLinkProperties(network)
        val deviceIp = properties
            ?.linkAddresses
            ?.asSequence()
            ?.map { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull { !it.isLoopbackAddress && it.hostAddress?.startsWith(subnetPrefix) == true }

        // When no address matches, the network is dropped from the set, and onLost fires only if
        // it was the last entry. Unlike handleLost, this path leaves the SSID tracker untouched.
        val deviceAddress = deviceIp?.hostAddress ?: run {
            if (readyDeviceNetworks.remove(network) && readyDeviceNetworks.isEmpty()) {
                LogPlus.e("WifiWatcher: 设备网段地址失效")
                onLost.invoke()
            }
            return false
        }

        // add is true only on first insertion, so repeated capability or link callbacks don't
        // re-notify. The method still returns true for networks that are already ready, which
        // refresh counts on.
        val becameAvailable = readyDeviceNetworks.add(network)
        if (becameAvailable) {
            // Ethernet wins the log label when a network reports both transports.
            val transportName = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "WIFI"
            }
            LogPlus.w("WifiWatcher: 设备网段就绪 transport=$transportName ip=$deviceAddress")
            if (notifyWhenReady) {
                onAvailable.invoke()
            }
        }
        return true
    }

    private fun syncSsid() {
        val wifiInfo = wifiManager.connectionInfo
        val rawSsid = wifiInfo?.ssid
        // removeSurrounding strips quotes only when both ends have them, so "\"Lab\"" becomes
        // "Lab" and an unquoted name passes through unchanged.
        val cleanSsid = rawSsid?.removeSurrounding("\"")
        ssidTracker.observe(cleanSsid)
    }

    /**
     * The callback and receiver are registered before refresh, so changes that happen during the
     * scan still arrive. Any exception is only logged, so a failure after registering the callback
     * leaves it registered without the receiver or the initial refresh.
     */
    fun start() {
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)

            // 注册 Wi-Fi 状态广播
            ContextCompat.registerReceiver(
                context,
                wifiStateReceiver,
                IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            // 主动查一次
            refresh()
        } catch (e: Exception) {
            LogPlus.e("WifiWatcher: 注册失败", e)
        }
    }

    fun stop() {
        try {
            // Each unregister has its own try, so a failure in one, such as stop being called
            // without a prior start, does not skip the other.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            context.unregisterReceiver(wifiStateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Clearing the set means the next start or refresh treats every matching network as new.
        readyDeviceNetworks.clear()
    }
}
