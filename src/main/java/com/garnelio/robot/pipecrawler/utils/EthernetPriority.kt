/*
 * Binds the process to a network through one lazily built coordinator whose only side effect is
 * ConnectivityManager.bindProcessToNetwork. WiFi events arrive through the onWifi methods, and
 * Ethernet events arrive only from the callback that applyIfRkDevice registers. Whichever entry
 * point runs first creates the coordinator, and all later calls share it.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.blankj.utilcode.util.DeviceUtils

/**
 * Which network the process is bound to: on RK devices Ethernet wins over WiFi, elsewhere the
 * latest network ([ProcessNetworkBindingCoordinator] holds the rule).
 */
object EthernetPriority {
    @Volatile
    private var binding: ProcessNetworkBindingCoordinator<Network>? = null

    /**
     * The prefix test is case-sensitive, so a model string starting with upper-case "RK" does not
     * count as an RK device.
     */
    fun isRkDevice(): Boolean = DeviceUtils.getModel().startsWith("rk")

    /**
     * Double-checked creation: the volatile read skips the lock once the coordinator is built, and
     * the second read inside the lock stops two threads from each building one.
     */
    private fun binding(context: Context) = binding ?: synchronized(this) {
        binding ?: (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { cm ->
            ProcessNetworkBindingCoordinator<Network>(isRkDevice()) { cm.bindProcessToNetwork(it) }
        }.also { binding = it }
    }

    fun applyIfRkDevice(context: Context) {
        // On other devices no Ethernet callback is registered, so only WiFi events reach the
        // coordinator.
        if (!isRkDevice()) return
        val coordinator = binding(context)
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build()
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = coordinator.onEthernetAvailable(network)
            override fun onLost(network: Network) = coordinator.onEthernetLost(network)
        })
    }

    fun onWifiAvailable(context: Context, network: Network) = binding(context).onWifiAvailable(network)

    fun onWifiLost(context: Context, network: Network) = binding(context).onWifiLost(network)

    fun onWifiDisconnected(context: Context) = binding(context).onWifiDisconnected()
}
