/*
 * Parses a semicolon-separated Wi-Fi string into a WifiEntity and joins that network, choosing the
 * path by Android version. connectToWifi hands the network to the system as a suggestion on
 * Android 10 and up, or adds a WifiConfiguration and reconnects on older versions.
 * connectWithSpecifier instead requests a network bound to the SSID through ConnectivityManager,
 * reports the outcome as a WifiConnectionResult and saves the entity through the dao once the
 * network is available. Its request callback is kept in currentNetworkCallback and shared with
 * disconnect, which connectWithSpecifier calls first so that a previous request is unregistered
 * before a new one is made.
 */
package com.garnelio.robot.cctv.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.utils.EthernetPriority
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object WifiConnectHelper {
    // Holds the currently active network callback so we can unregister it on disconnect
    private var currentNetworkCallback: ConnectivityManager.NetworkCallback? = null
    fun parseWifiString(wifiString: String): WifiEntity? {
        try {
            // Remove the prefix "wifi:"
            val content = if (wifiString.startsWith("wifi:")) wifiString.substring(5) else wifiString

            // Split by semicolon and parse key-value pairs
            val parts = content.split(";")

            var ssid = ""
            var password = ""
            // Because of this default, a string with P: but no T: is later treated as WPA and gets
            // a WPA2 passphrase.
            var type = "WPA" // Default to WPA if not specified
            var ipv4Address: String? = null
            var deviceType: String? = null

            for (part in parts) {
                when {
                    // Each substring length equals its key's length, and "IP:" cannot be mistaken
                    // for "P:" since startsWith checks from the first character.
                    part.startsWith("S:") -> ssid = part.substring(2)
                    part.startsWith("P:") -> password = part.substring(2)
                    part.startsWith("T:") -> type = part.substring(2)
                    part.startsWith("IP:") -> ipv4Address = part.substring(3)
                    part.startsWith("deviceType:") -> deviceType = part.substring(11)
                }
            }

            // The SSID is the only required field; a missing password stays "" and the connect
            // methods then treat the network as open.
            if (ssid.isEmpty()) return null

            return WifiEntity(ssid, password, type, ipv4Address,deviceType)
        } catch (e: Exception) {
            // Any exception ends the same way as a missing SSID: the trace is printed and null is
            // returned.
            e.printStackTrace()
            return null
        }
    }

    /**
     * Nothing is reported back or saved to the dao; on Android 10 and up it returns without
     * connecting if Wi-Fi is off, while older versions switch Wi-Fi on and carry on.
     */
    fun connectToWifi(context: Context, config: WifiEntity) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // 1. Enable WiFi if disabled
        if (!wifiManager.isWifiEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ restriction - direct to settings
                Toast.makeText(context, "Please enable WiFi to connect", Toast.LENGTH_SHORT).show()
                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                // Falls back to the general Wi-Fi settings screen when no activity handles the
                // connectivity panel.
                if (panelIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(panelIntent)
                } else {
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
                return
            } else {
                wifiManager.isWifiEnabled = true
                Toast.makeText(context, "Enabling WiFi...", Toast.LENGTH_SHORT).show()
            }
        }

        // 2. Add/Update Network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val builder = WifiNetworkSuggestion.Builder()
                .setSsid(config.ssid)

            // Only a non-empty password with a WPA type sets a passphrase; in every other case the
            // suggestion carries just the SSID.
            if (!config.password.isNullOrEmpty()) {
                if (config.type.contains("WPA")) {
                    builder.setWpa2Passphrase(config.password)
                } else if (config.type.contains("WEP")) {
                    // WEP is deprecated and generally not supported by Builder
                }
            }

            val suggestion = builder.build()
            // A suggestion does not connect directly; the system decides when to join, and the
            // status is only logged, not returned.
            val status = wifiManager.addNetworkSuggestions(listOf(suggestion))
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                Log.e("WifiConnect", "Failed to add network suggestion: $status")
            } else {
                Log.d("WifiConnect", "Network suggestion added successfully")
            }
        } else {
            // Legacy Logic (< Android 10)
            val wifiConfig = android.net.wifi.WifiConfiguration()
            // WifiConfiguration expects the SSID and a text key wrapped in double quotes, so "Lab"
            // becomes "\"Lab\"".
            wifiConfig.SSID = String.format("\"%s\"", config.ssid)

            // An empty password makes the network open whatever its type.
            if (config.password.isNullOrEmpty()) {
                wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
            } else if (config.type.contains("WPA")) {
                wifiConfig.preSharedKey = String.format("\"%s\"", config.password)
            } else if (config.type.contains("WEP")) {
                // The WEP key goes into slot 0, which wepTxKeyIndex then selects for sending.
                wifiConfig.wepKeys[0] = String.format("\"%s\"", config.password)
                wifiConfig.wepTxKeyIndex = 0
                wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.WEP40)
            } else {
                wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
            }

            // Connect for Legacy
            val netId = wifiManager.addNetwork(wifiConfig)
            // Disconnecting, then enabling with disableOthers = true and reconnecting makes the
            // device move to the newly added network.
            wifiManager.disconnect()
            wifiManager.enableNetwork(netId, true)
            wifiManager.reconnect()
        }
    }

    /**
     * On Android 10 and up this does not drop the Wi-Fi link itself: it notifies EthernetPriority
     * and unregisters the stored request callback, which releases the network requested by
     * connectWithSpecifier; older versions call WifiManager.disconnect.
     */
    fun disconnect(context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            EthernetPriority.onWifiDisconnected(context)
            
            // Release the active network callback if it exists
            currentNetworkCallback?.let {
                try {
                    // Unregistering a callback that is not registered throws; the failure is
                    // logged and the field is still cleared, so the next call does not try again.
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                    Log.e("WifiConnect", "Unregister callback failed", e)
                }
                currentNetworkCallback = null
            }
        } else {
            wifiManager.disconnect()
        }
        LogPlus.e("WifiConnect", "Attempted to disconnect WiFi")
    }

    fun connectWithSpecifier(context: Context, config: WifiEntity, dao: GarnelioDao,
                             onAvailableCallback:(WifiConnectionResult)->Unit = {}) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // 1. Ask the user to enable WiFi if disabled
        if (!wifiManager.isWifiEnabled) {
            Toast.makeText(context, "Please enable WiFi first", Toast.LENGTH_SHORT).show()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                // Verify if intent can be handled (some custom OS might not have it)
                if (panelIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(panelIntent)
                } else {
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
            } else {
                context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
            return
        }

        // 2. Proceed with Connection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Unregister any existing network callback before registering a new one
            disconnect(context)

            val builder = WifiNetworkSpecifier.Builder()
                .setSsid(config.ssid)
            // Types without "WPA" are requested as open networks, even when a password is present.
            if (!config.password.isNullOrEmpty() && config.type.contains("WPA")) {
                builder.setWpa2Passphrase(config.password)
            }
            val wifiNetworkSpecifier = builder
                .build()

            // The default request requires internet access; removing that capability lets a
            // network that has none still satisfy the request.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build()
                
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // Store callback so we can clean it up
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    LogPlus.e("WifiConnect", "Connected to network: ${config.ssid}")
                    "Connected to network: ${config.ssid}".toast()
                    EthernetPriority.onWifiAvailable(context, network)
                    
                    // Extract IPv4 Address
                    val linkProperties = connectivityManager.getLinkProperties(network)
                    val ipAddress = linkProperties?.linkAddresses?.firstOrNull {
                        it.address is java.net.Inet4Address
                    }?.address?.hostAddress

                    LogPlus.e("WifiConnect", "IP Addresses: ${linkProperties?.linkAddresses},$ipAddress")
                    onAvailableCallback(WifiConnectionResult.Connected(ipAddress))
                    // The entity is saved only after a successful connection, on the IO dispatcher
                    // so the write does not block this callback.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        dao.insertOrUpdateWifi(config)
                    }
                }

                // Losing the network is not passed to onAvailableCallback; callers hear only
                // Connected or Unavailable.
                override fun onLost(network: Network) {
                    super.onLost(network)
                    LogPlus.e("WifiConnect", "Lost network: ${config.ssid}, $network")
                    EthernetPriority.onWifiLost(context, network)
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    // Unavailable is reported to the caller before the log and toast.
                    onAvailableCallback(WifiConnectionResult.Unavailable)
                    LogPlus.e("WifiConnect", "Network unavailable")
                    R.string.network_unavailable.toast()
                }
            }
            // Stored before requestNetwork so that a later disconnect call can unregister this
            // request.
            currentNetworkCallback = callback
            connectivityManager.requestNetwork(request, callback)

        } else {
            // Legacy fallback (< Android 10)
            val wifiConfig = android.net.wifi.WifiConfiguration()
            wifiConfig.SSID = String.format("\"%s\"", config.ssid)

            if (config.password.isNullOrEmpty()) {
                wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
            } else if (config.type.contains("WPA")) {
                wifiConfig.preSharedKey = String.format("\"%s\"", config.password)
            } else if (config.type.contains("WEP")) {
                wifiConfig.wepKeys[0] = String.format("\"%s\"", config.password)
                wifiConfig.wepTxKeyIndex = 0
                wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.WEP40)
            } else {
                wifiConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
            }

            // The fallback for older versions reports no result to onAvailableCallback and does
            // not write to the dao.
            val netId = wifiManager.addNetwork(wifiConfig)
            wifiManager.disconnect()
            wifiManager.enableNetwork(netId, true)
            wifiManager.reconnect()
        }
    }
}
