package com.garnelio.robot.pipecrawler.utils

/**
 * bindProcess runs while holding the lock. It must not wait on another thread that calls into this
 * coordinator.
 */
class ProcessNetworkBindingCoordinator<T : Any>(
    private val isRkDevice: Boolean,
    private val bindProcess: (T?) -> Unit
) {
    private val lock = Any()
    private var ethernetNetwork: T? = null
    private var wifiNetwork: T? = null

    fun onEthernetAvailable(network: T) = synchronized(lock) {
        // RK: Ethernet owns the binding. Non-RK: most recent physical network wins.
        ethernetNetwork = network
        bindProcess(network)
    }

    fun onEthernetLost(network: T) = synchronized(lock) {
        // A lost event for a network that is no longer tracked is ignored, so a stale callback
        // cannot unbind.
        if (ethernetNetwork == network) {
            ethernetNetwork = null
            // RK must wait for a later Ethernet callback instead of binding to WiFi.
            bindProcess(null)
        }
    }

    fun onWifiAvailable(network: T) = synchronized(lock) {
        wifiNetwork = network
        // RK WiFi remains standby while Ethernet is available; non-RK follows WiFi.
        bindProcess(if (isRkDevice) ethernetNetwork else network)
    }

    fun onWifiLost(network: T) = synchronized(lock) {
        if (wifiNetwork == network) {
            wifiNetwork = null
            bindProcess(if (isRkDevice) ethernetNetwork else null)
        }
    }

    /**
     * Unlike onWifiLost, this clears WiFi whichever network it was.
     */
    fun onWifiDisconnected() = synchronized(lock) {
        wifiNetwork = null
        bindProcess(if (isRkDevice) ethernetNetwork else null)
    }
}
