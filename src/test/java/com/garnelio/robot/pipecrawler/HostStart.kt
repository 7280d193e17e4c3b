package com.garnelio.robot.pipecrawler

import android.content.ContentProvider
import android.content.Context
import com.garnelio.robot.pipecrawler.base.BmwellInitializer
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import android.media.MediaFormat
import java.util.zip.Deflater
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

/**
 * The host's part of a process start that Robolectric leaves out: a device's shared external storage,
 * its H.264 encoder, and the manifest's content providers (androidx.startup's InitializationProvider, which runs
 * BmwellInitializer and so starts Koin).
 */
fun startHost(context: Context) {
    // The previous test's Koin is stopped here, not at its end: its app's background work (camera
    // discovery, link loops) then keeps finding a Koin until this test's starts.
    stopKoin()
    // The host's EGL leaves EGL14's "no object" constants unset (its native class init); a device has them.
    for ((type, name) in listOf(
        EGLDisplay::class.java to "EGL_NO_DISPLAY",
        EGLContext::class.java to "EGL_NO_CONTEXT",
        EGLSurface::class.java to "EGL_NO_SURFACE",
    )) {
        val none = type.getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }
        EGL14::class.java.getField(name).set(null, none.newInstance(0L))
    }
    addHostVideoEncoder()
    ShadowEnvironment.addExternalDir(File(context.cacheDir.parentFile, "sdcard").path)
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
    info.providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    // androidx.startup runs each initializer once per process; a later test's app needs Koin again.
    if (GlobalContext.getOrNull() == null) BmwellInitializer().create(context)
}

/**
 * Robolectric's MediaCodec has no H.264 encoder: this stand-in takes an NV12 frame up to 1080p and gives
 * it deflated (an empty end-of-stream buffer gives nothing). Robolectric's MediaMuxer writes the samples
 * to the file as they come.
 */
fun addHostVideoEncoder() = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
    ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1920 * 1080 * 3 / 2) { input, output ->
        if (input.hasRemaining()) Deflater(Deflater.BEST_SPEED).run { setInput(input); finish(); deflate(output); end() }
    })

/** The pad on a connected Ethernet network with the link address [address] (prefix form, e.g. "10.0.2.15/24"). */
fun onPadEthernet(context: Context, address: String = "10.0.2.15/24") {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val network = ShadowNetwork.newInstance(7)
    shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED))
    shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) })
    shadowOf(cm).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address)) })
}

/** The crawler's access point (a name the Connections panel keeps) and its WPA2 passphrase. */
const val CRAWLER_SSID = "dSender-crawler"
const val CRAWLER_WIFI_PASSWORD = "crawler-pass"

/** The pad's radios: the crawler's access point in the Wi-Fi scan, Bluetooth on with one bonded gamepad. */
fun padRadios(context: Context) {
    shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(listOf(ScanResult()
        .apply { SSID = CRAWLER_SSID; BSSID = "02:00:00:00:00:01"; level = -50; capabilities = "[WPA2-PSK-CCMP][ESS]" }))
    val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val gamepad = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(gamepad).apply { setName("Gamepad"); setBondState(BluetoothDevice.BOND_BONDED)
        setBluetoothClass(BluetoothClass(BluetoothClass.Device.Major.PERIPHERAL or 0x08)) }
    shadowOf(adapter).apply { setEnabled(true); setBondedDevices(setOf(gamepad)) }
}

/**
 * The pad's Wi-Fi stack answers a join request (Robolectric's only keeps it): the crawler's access point with
 * its passphrase joins, and the WifiManager then reports it as the connected network; any other is unavailable.
 */
@Implements(ConnectivityManager::class)
class ShadowPadWifi : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        val wifi = (request.networkSpecifier as? WifiNetworkSpecifier)?.wifiConfiguration ?: return
        Handler(Looper.getMainLooper()).post {
            if (wifi.SSID.removeSurrounding("\"") != CRAWLER_SSID || wifi.preSharedKey != "\"$CRAWLER_WIFI_PASSWORD\"") {
                return@post callback.onUnavailable()
            }
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
                .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"$CRAWLER_SSID\"") })
            callback.onAvailable(ShadowNetwork.newInstance(8))
        }
    }
}
