package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.startHost
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/** The device network (its subnet from the deviceSubnet setting) as the system reports it to the running app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WifiWatcherTest {

    /**
     * Each round moves the main looper's clock forward 50 ms and runs what falls due, so delayed
     * work in the app moves on while the test waits.
     */
    private fun waitFor(what: String, ms: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun deviceNetworkLostMarksTheRobotOfflineAndRegainedReconnects() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        val config = GlobalContext.get().get<ConfigManager>()
        config.setAndWait { it.copy(deviceSubnet = "10.0.2.") }
        val cctv = GlobalContext.get().get<CctvEventManager>()
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val wifi = shadowOf(context.getSystemService(WifiManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        val connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        fun join(ssid: String) {
            // The SSID is reported wrapped in double quotes, and the stored name is expected
            // without them.
            wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"$ssid\"") })
            cm.addNetwork(network, connected)
            cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
            cm.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("10.0.2.15/24")) })
        }
        join("dSender-7")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the links and the SSID") { cctv.viewState.connected() && config.currConfig.wifiName == "dSender-7" }

            cm.removeNetwork(network)
            // toList copies the callbacks, so the app may register or unregister callbacks while
            // they run.
            cm.networkCallbacks.toList().forEach { it.onLost(network) }
            waitFor("the robot offline") { !cctv.viewState.crawlerConnected && !cctv.viewState.cableConnected }
            val end = System.currentTimeMillis() + 1000
            // Waits a second while the looper runs, then checks that the robot did not come back
            // on its own.
            waitFor("a second") { System.currentTimeMillis() > end }
            assertFalse(cctv.viewState.crawlerConnected || cctv.viewState.cableConnected)

            join("dSender-7")
            // The restored network is announced to every registered callback.
            cm.networkCallbacks.toList().forEach { it.onAvailable(network) }
            waitFor("the links again") { cctv.viewState.connected() }
            wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"dSender-8\"") })
            // The broadcast carries the connected info, and the new SSID must then replace the
            // stored name.
            context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected))
            waitFor("the new SSID kept") { config.currConfig.wifiName == "dSender-8" }
        }
    }
}
