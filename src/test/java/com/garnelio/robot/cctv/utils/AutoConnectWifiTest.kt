/*
 * Checks that a start with autoWifi on asks to join a saved network visible in the scan. It runs
 * startHost, turns autoWifi on, saves a WifiEntity and puts a matching WPA2 scan result at 2412
 * MHz in the shadow WifiManager. It then launches MainActivity and polls the shadow
 * ConnectivityManager for a network callback from WifiConnectHelper. Robolectric only records the
 * request, so the test proves the request was made, not that a connection formed.
 */
package com.garnelio.robot.cctv.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.startHost
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowScanResult

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoConnectWifiTest {

    @Test
    fun withAutoWifiOnTheStartJoinsASavedNetworkInRange() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        // setAndWait finishes before launch, so the app's start already sees autoWifi on.
        GlobalContext.get().get<ConfigManager>().setAndWait { it.copy(autoWifi = true) }
        runBlocking { GlobalContext.get().get<GarnelioDao>().insertOrUpdateWifi(WifiEntity("dSender-7", "pass-1234")) }
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("dSender-7", "02:00:00:00:00:07", "[WPA2-PSK]", -50, 2412)))
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        ActivityScenario.launch(MainActivity::class.java).use {
            val end = System.currentTimeMillis() + 15_000
            // A callback whose enclosing class is WifiConnectHelper marks the join request, since
            // no other code is expected to register one.
            while (cm.networkCallbacks.none { it.javaClass.enclosingClass == WifiConnectHelper::class.java }) {
                // The test fails with "no join request" once 15 s pass without such a callback.
                check(System.currentTimeMillis() < end) { "no join request" }
                // The main looper advances 50 ms per pass, while the 10 ms real sleep lets
                // background work run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}
