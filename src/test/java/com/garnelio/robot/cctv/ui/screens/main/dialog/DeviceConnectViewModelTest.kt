/*
 * Tests DeviceConnectViewModel's Wi-Fi join flow against Robolectric's shadow ConnectivityManager,
 * using a DAO from dataKoin. Each join request shows up as a registered network callback, which
 * the test answers by hand. First it reports the network unavailable, which must bring up the
 * password prompt; then it reports it available after a password is typed. The typed password must
 * then be stored under the SSID and the pending config cleared. closeDataKoin after the test
 * releases what dataKoin set up.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.closeDataKoin
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.dataKoin
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.NetworkDevice
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class DeviceConnectViewModelTest {
    @After
    fun tearDown() = closeDataKoin()

    /**
     * Polls against a 5 s wall-clock deadline, idling the main looper and sleeping 10 ms between
     * checks; when time runs out, check throws IllegalStateException with the label.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun failedJoinAsksForThePasswordAndTheTypedOneIsKept() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dao = dataKoin().get<GarnelioDao>()
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val model = DeviceConnectViewModel(dao)

        model.connectWifi(NetworkDevice("dSender-7", 3))
        // The model's join attempt becomes visible only as a callback registered with the
        // connectivity shadow.
        waitFor("join request") { cm.networkCallbacks.isNotEmpty() }
        // A failed join leaves the model holding the network as wificonfig, so the retry below can
        // be made without naming it again.
        cm.networkCallbacks.first().onUnavailable()
        waitFor("password prompt") { model.getViewState().showPassword }
        assertEquals("dSender-7", model.getViewState().wificonfig?.ssid)

        model.updateWifiPassword("typed-pass-1")
        // Called with no argument, so it retries with the held config and the password typed
        // above.
        model.connectWifi()
        waitFor("second join request") { cm.networkCallbacks.isNotEmpty() }
        cm.networkCallbacks.first().onAvailable(ShadowNetwork.newInstance(101))
        waitFor("prompt closed") { !model.getViewState().showPassword }
        // The DAO write happens off the test thread, so the first emission of the flow is polled
        // until a record exists.
        waitFor("record kept") { runBlocking { dao.getWifiConfig("dSender-7").first() } != null }
        assertEquals("typed-pass-1", runBlocking { dao.getWifiConfig("dSender-7").first() }?.password)
        // After a successful join, the pending config is cleared.
        assertTrue(model.getViewState().wificonfig == null)
    }
}
